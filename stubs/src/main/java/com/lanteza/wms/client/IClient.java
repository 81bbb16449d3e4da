/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.client;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;

public interface IClient
{
	public WMSProperties getProperties();

	public String getUri();

	public String getIp();

	public String getQueryStr();

	public int getClientId();

	public double getTimeRunningSeconds();

	public IOPerformanceCounter getMediaIOPerformanceCounter();

	public void rejectConnection();

	public void shutdownClient();

	public void redirectConnection(String url);
}
