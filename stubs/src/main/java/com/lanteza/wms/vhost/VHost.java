/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

// A virtual host: its applications by name, an application made the first time it is asked for.
public class VHost implements IVHost
{
	private final Map<String, IApplication> applications = new ConcurrentSkipListMap<String, IApplication>();

	public List<String> getApplicationNames()
	{
		return new ArrayList<String>(applications.keySet());
	}

	public IApplication getApplication(String name)
	{
		return applications.computeIfAbsent(name, n -> new Application());
	}
}
