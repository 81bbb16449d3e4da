/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.util;

import java.util.concurrent.atomic.AtomicLong;

// Counts the bytes a connection has sent.
public class IOPerformanceCounter
{
	private final AtomicLong messagesOutBytes = new AtomicLong();

	public long getMessagesOutBytes()
	{
		return messagesOutBytes.get();
	}

	public void addMessagesOutBytes(long bytes)
	{
		messagesOutBytes.addAndGet(bytes);
	}
}
