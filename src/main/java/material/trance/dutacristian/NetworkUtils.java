/*
 * Judges connectivity from the interface list alone, without sending anything: any interface that
 * is up and not loopback counts, and a SocketException while listing counts as not connected.
 */
package material.trance.dutacristian;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils
{
	/**
	 * True when the device has a network interface that is up and is not loopback.
	 */
	public static boolean isConnected()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch(SocketException e) {}
		return false;
	}
}
