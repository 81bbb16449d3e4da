/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.client.HostConnection;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

// An HLS (Cupertino) HTTP streaming session.
public class HTTPStreamerSessionCupertino extends HostConnection implements IHTTPStreamerSession
{
	public HTTPStreamerSessionCupertino(String sessionId, String ip, String uri, String queryStr)
	{
		super(sessionId, ip, uri, queryStr);
	}

	public String getSessionId()
	{
		return id;
	}

	public String getIpAddress()
	{
		return ip;
	}

	public void rejectSession()
	{
		rejected = true;
	}
}
