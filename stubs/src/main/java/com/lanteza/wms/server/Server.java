/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;

// The running server and its properties.
public class Server
{
	private static final Server instance = new Server();
	private final WMSProperties properties = new WMSProperties();

	public static Server getInstance()
	{
		return instance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
