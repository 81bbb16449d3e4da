/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// A stream as the host holds it: its properties and the listeners added to it.
public class MediaStream implements IMediaStream
{
	private final WMSProperties properties = new WMSProperties();
	public final List<IMediaStreamActionNotify2> clientListeners = new CopyOnWriteArrayList<IMediaStreamActionNotify2>();

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		clientListeners.add(listener);
	}

	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		clientListeners.remove(listener);
	}
}
