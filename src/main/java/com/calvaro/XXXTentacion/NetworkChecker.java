/*
 * Holds a single stateless static check that walks the interfaces reported by NetworkInterface.
 */
package com.calvaro.XXXTentacion;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkChecker
{
	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isAvailable()
	{
		try
		{
			// Returns at the first interface that is up and not loopback. It does not test whether
			// that interface reaches any server.
			for(final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if(networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch(SocketException ignored)
		{
		}
		
		// Reached when no interface qualifies or when a SocketException was swallowed.
		return false;
	}
}
