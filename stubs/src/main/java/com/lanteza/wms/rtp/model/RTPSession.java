/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.HostConnection;

// An RTSP/RTP session.
public class RTPSession extends HostConnection
{
	public RTPSession(String sessionId, String ip, String uri, String queryStr)
	{
		super(sessionId, ip, uri, queryStr);
	}

	public String getSessionId()
	{
		return id;
	}

	public void rejectSession()
	{
		rejected = true;
	}

	public void shutdown()
	{
		shutdown = true;
	}

	public void redirectSession(String url, int statusCode)
	{
		redirectURL = url;
		redirectCode = statusCode;
	}
}
