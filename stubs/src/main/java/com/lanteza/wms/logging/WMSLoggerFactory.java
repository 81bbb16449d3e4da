/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.logging;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(cls.getName());
	}
}
