/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.http;

import com.lanteza.wms.vhost.IVHost;

// An HTTP provider: the host hands it each request on its path.
public abstract class HTTProvider2Base
{
	public abstract void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);

	// Authentication is the host's: every request is let through here.
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		return true;
	}
}
