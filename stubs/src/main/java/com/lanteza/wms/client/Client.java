/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.client;

import com.lanteza.util.IOPerformanceCounter;

// An RTMP client connection.
public class Client extends HostConnection implements IClient
{
	public Client(int clientId, String ip, String uri, String queryStr)
	{
		super(Integer.toString(clientId), ip, uri, queryStr);
	}

	public int getClientId()
	{
		return Integer.parseInt(id);
	}

	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return counter;
	}

	public void rejectConnection()
	{
		rejected = true;
	}

	public void shutdownClient()
	{
		shutdown = true;
	}

	public void redirectConnection(String url)
	{
		redirectURL = url;
	}
}
