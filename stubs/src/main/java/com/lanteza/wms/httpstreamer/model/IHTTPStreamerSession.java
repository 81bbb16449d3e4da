/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.IOPerformanceCounter;

public interface IHTTPStreamerSession
{
	public String getSessionId();

	public String getIpAddress();

	public double getTimeRunningSeconds();

	public IOPerformanceCounter getIOPerformanceCounter();
}
