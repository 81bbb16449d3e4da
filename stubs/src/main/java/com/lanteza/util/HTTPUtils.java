/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPUtils
{
	// Expands "Name: value|Name2: value2" into a map of header names to values.
	public static Map<String, String> expandHTTPHeadersStr(String headersStr)
	{
		Map<String, String> headers = new LinkedHashMap<String, String>();
		for (String header : headersStr.split("\\|"))
		{
			int colon = header.indexOf(':');
			if (colon > 0)
				headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
		}
		return headers;
	}
}
