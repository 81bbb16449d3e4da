/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

// The host's logger, written to the JDK's logging under the name of the class it was made for.
public class WMSLogger
{
	private final Logger logger;

	public WMSLogger(String name)
	{
		this.logger = Logger.getLogger(name);
	}

	public void info(String msg)
	{
		logger.info(msg);
	}

	public void warn(String msg)
	{
		logger.warning(msg);
	}

	public void error(String msg)
	{
		logger.severe(msg);
	}

	public void error(String msg, Throwable e)
	{
		logger.log(Level.SEVERE, msg, e);
	}
}
