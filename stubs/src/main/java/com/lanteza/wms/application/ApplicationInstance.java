/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.application;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.RTPSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// An application instance: the host adds and removes its connections in these lists.
public class ApplicationInstance implements IApplicationInstance
{
	private final List<IClient> clients = new CopyOnWriteArrayList<IClient>();
	private final List<IHTTPStreamerSession> httpStreamerSessions = new CopyOnWriteArrayList<IHTTPStreamerSession>();
	private final List<RTPSession> rtpSessions = new CopyOnWriteArrayList<RTPSession>();

	public List<IClient> getClients()
	{
		return clients;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		return httpStreamerSessions;
	}

	public List<RTPSession> getRTPSessions()
	{
		return rtpSessions;
	}
}
