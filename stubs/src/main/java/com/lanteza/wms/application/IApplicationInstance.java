/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.application;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.RTPSession;

import java.util.List;

public interface IApplicationInstance
{
	public List<IClient> getClients();

	public List<IHTTPStreamerSession> getHTTPStreamerSessions();

	public List<RTPSession> getRTPSessions();
}
