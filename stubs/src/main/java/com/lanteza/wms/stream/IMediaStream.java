/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaStream
{
	public WMSProperties getProperties();

	public void addClientListener(IMediaStreamActionNotify2 listener);

	public void removeClientListener(IMediaStreamActionNotify2 listener);
}
