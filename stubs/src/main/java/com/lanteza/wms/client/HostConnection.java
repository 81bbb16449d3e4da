/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.client;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;

// What the host keeps of any player connection: where it came from, what it asked for, how long
// it has run, the bytes sent, and a reject, shutdown or redirect once one is made.
public class HostConnection
{
	public final String id;
	public final String ip;
	public final String uri;
	public final String queryStr;
	public final WMSProperties properties = new WMSProperties();
	public final IOPerformanceCounter counter = new IOPerformanceCounter();
	public volatile long startMillis = System.currentTimeMillis();
	public volatile boolean rejected = false;
	public volatile boolean shutdown = false;
	public volatile String redirectURL = null;
	public volatile int redirectCode = 0;

	public HostConnection(String id, String ip, String uri, String queryStr)
	{
		this.id = id;
		this.ip = ip;
		this.uri = uri;
		this.queryStr = queryStr;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getIp()
	{
		return ip;
	}

	public String getUri()
	{
		return uri;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getTimeRunningSeconds()
	{
		return (System.currentTimeMillis() - startMillis) / 1000.0;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return counter;
	}
}
