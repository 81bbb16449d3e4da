/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.application;

import java.util.concurrent.ConcurrentHashMap;

// Named settings: values are kept as given (text from a settings file, or objects) and typed when read.
public class WMSProperties extends ConcurrentHashMap<String, Object>
{
	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = getPropertyStr(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		try
		{
			return Double.parseDouble(getPropertyStr(name).trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		try
		{
			return Long.parseLong(getPropertyStr(name).trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
}
