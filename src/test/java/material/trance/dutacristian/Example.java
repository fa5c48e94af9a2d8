/*
 * Turns each space-separated ACTION=value in the example property into an explicit intent for
 * AudioCacheService and starts it on the host. It then lets ServiceHost deliver those intents and
 * run any services they start, waits until things settle, and prints every broadcast that was
 * collected.
 */
package material.trance.dutacristian;

import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AudioCacheService with the intents of -Dexample, such as
 * "DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=list", runs the services that it starts as
 * Android would, and prints its broadcasts. SET_ITEM takes STATUS,SIZE,KEY.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		final ServiceHost host = new ServiceHost();
		// An unset or blank property still yields one empty argument, so one intent with an empty
		// action suffix is started.
		for(String argument : System.getProperty("example", "").trim().split("\\s+"))
		{
			String[] pair = argument.split("=", 2);
			Intent intent = new Intent("material.trance.dutacristian.AudioCache.action."+pair[0], null,
			                           host.app, AudioCacheService.class);
			String value = pair.length > 1 ? pair[1] : "";
			if(pair[0].equals("SET_ITEM"))
			{
				// SET_ITEM needs all three fields: a missing one throws an index error, and a
				// non-numeric SIZE throws NumberFormatException. The limit of 3 lets KEY contain
				// commas.
				String[] item = value.split(",", 3);
				intent.putExtra("material.trance.dutacristian.extra.STATUS", item[0]);
				intent.putExtra("material.trance.dutacristian.extra.SIZE", Integer.parseInt(item[1]));
				intent.putExtra("material.trance.dutacristian.extra.KEY", item[2]);
			}
			else
				intent.putExtra(pair[0].endsWith("_CACHE") ? "material.trance.dutacristian.extra.FILENAME" :
				                                             "material.trance.dutacristian.extra.FROM_URI", value);
			host.app.startService(intent);
		}
		// Done once no service but AudioCacheService runs and no broadcast came for half a second.
		host.runUntil(new BooleanSupplier()
		{
			// seen starts at -1 so the first poll always resets the count; quiet counts
			// consecutive polls with nothing new.
			int seen = -1, quiet;

			@Override
			public boolean getAsBoolean()
			{
				if(host.busy() || host.broadcasts.size() != seen)
				{
					seen = host.broadcasts.size();
					quiet = 0;
				}
				// Needs 26 unchanged polls in a row, each round idling the looper 10 ms; any new
				// broadcast or busy service restarts the count.
				return ++quiet > 25;
			}
		});
		for(Intent broadcast : host.broadcasts)
			System.out.println(broadcast.getAction()+" "+broadcast.getExtras());
		host.close();
	}
}
