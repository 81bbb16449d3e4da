/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify2
{
}
