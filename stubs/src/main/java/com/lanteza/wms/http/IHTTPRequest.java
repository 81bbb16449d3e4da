/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.http;

public interface IHTTPRequest
{
	// the request path, such as "/vod/sample.mp4"
	public String getRequestURL();

	// the raw query, "" when there is none
	public String getQueryString();

	// the decoded value of a query parameter, null when absent
	public String getParameter(String name);

	public String getRemoteAddr();

	public String getHeader(String name);
}
