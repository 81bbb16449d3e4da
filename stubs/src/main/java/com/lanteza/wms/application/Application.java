/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

// An application: its instances by name, an instance made the first time it is asked for.
public class Application implements IApplication
{
	private final Map<String, IApplicationInstance> instances = new ConcurrentSkipListMap<String, IApplicationInstance>();

	public List<String> getAppInstanceNames()
	{
		return new ArrayList<String>(instances.keySet());
	}

	public IApplicationInstance getAppInstance(String name)
	{
		return instances.computeIfAbsent(name, n -> new ApplicationInstance());
	}
}
