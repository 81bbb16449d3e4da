/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.application;

import java.util.List;

public interface IApplication
{
	public List<String> getAppInstanceNames();

	public IApplicationInstance getAppInstance(String name);
}
