/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;

import java.util.List;

public interface IVHost
{
	public List<String> getApplicationNames();

	public IApplication getApplication(String name);
}
