/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.vhost;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The host's virtual hosts by name.
public class VHostSingleton
{
	private static final Map<String, IVHost> vhosts = new ConcurrentHashMap<String, IVHost>();

	public static IVHost getInstance(String name)
	{
		return vhosts.computeIfAbsent(name, n -> new VHost());
	}
}
