package com.lanteza.wms.plugin.loadbalancer.monitors;

import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;

import java.io.File;

/**
 * Server side loop that drops registered clients whose last update is over 60 seconds old and
 * reloads the geo database once its file has stopped changing.
 */
public class LoadBalanceMonitorServer extends Thread {

	private WMSLogger logger = null;
	private PropertyHandler properties = null;
	
	private boolean running = true;
	private boolean quit = false;
	// Default Check for timer expiry of clients every 10 seconds
	private int sleepTime = 10000;
	private boolean geoReloadPending = false;
	private long lastModifiedLoad = 0L;
	
	/*
	 * Constructor
	 * 
	 * @param PropertyHandler properties
	 * 		read application settings
	 * @param WMSLogger logger
	 * 		write application logging
	 *
	 */
	public LoadBalanceMonitorServer(PropertyHandler properties, WMSLogger logger) {
		this.properties = properties;
		this.logger = logger;
	}

	/**
	 * Returns running state of monitor
	 */
	public synchronized boolean running() {
		return this.running;
	}
	
	/**
	 * Signal the monitor to quit
	 */
	public synchronized void quit() {
		this.quit = true;
		this.notify();
	}
	
	public synchronized void setSleepTime(int seconds) {
		// Seconds are stored as milliseconds, e.g. 10 becomes 10000.
		this.sleepTime = seconds * 1000;
	}
	
	/**
	 * Primary loop, expires timed out clients and reloads the geo database when its file changes
	 */
	public void run() {	
		// Run forever
		while (true) {
			
			//  Check if the development time has expired on the server, and shutdown if necessary
			if(properties.developmentTimer != Long.MIN_VALUE) {
				if(System.currentTimeMillis() / 1000 > properties.developmentTimer) {
					logInfo("WorkerThread() Development Timer Expired, shutting down server.\n");
					properties.setStartServer(false);
					quit = true;   				
    			}
			}
			
			// iterate through the list, comparing timers and collecting clients to remove
			String temporaryList = "";
			// Client timers are compared in epoch seconds.
			long currentTime = System.currentTimeMillis() / 1000;
	        for (PropertyHandler.LBServerClient value: properties.getClientList()) {
	        	if (properties.expiryTimer == 0) {
	        		// No expiry timer configured, the fixed 60s expiry below still applies
	        	}
	        	// Add on the 60s
	        	long expiryTimeout = 60;
	        	// Check against system timer
	        	if (currentTime > value.timer + expiryTimeout) {
	        		// The id is logged only as a hash of the encryption key plus the server id.
	        		logDebug("WorkerThread() Removing client '" + MD5DigestUtils.generateHash(properties.encryptionKey + value.serverID) + "' timer expired.");
	        		// Ids are collected first and removed after the loop, so the client list is
	        		// not changed while it is being iterated.
	        		temporaryList = temporaryList + value.serverID + ",";
	        	}
	        }
	        // Finally, actually remove any clients from the map that need to be removed, this is working off our temporary list.
	        if (temporaryList.length() > 0) {
	        	logDebug("WorkerThread() Clients to remove are '" + temporaryList + "'");
	        	// we have list, break into each client and remove 1 by 1
				String [] toRemoveList = temporaryList.split(",");
				for (int x = 0; x < toRemoveList.length; x++) {
					String removeValue = toRemoveList[x];
					// Skips empty entries left by the trailing comma.
					if (removeValue.length() > 0) {
						logDebug("WorkerThread() Expiring client '" + removeValue + "'");
						String justHash = MD5DigestUtils.generateHash(properties.encryptionKey + removeValue);
						logInfo("WorkerThread() LbServerClient UnRegistered '" + justHash + "'");
						properties.unregisterClient(removeValue);
					}
				}
				// Reinitialize the temporary list
				temporaryList = "";
	        }
			
	        // Now check if the GeoData file has been updated
	        // A missing file gives lastModified 0, which never passes the recent check below.
	        long lastModified = new File(properties.geoDataFile).lastModified() / 1000;
	        long geoCheckTime = System.currentTimeMillis() / 1000;
	        // The recent window is six sleep intervals, e.g. with a 10 s sleep a file changed in
	        // the last 60 s counts as recent.
	        long checkAgainstModifiedTime = geoCheckTime - ((sleepTime/1000) * 6);
	        // Reload once the file was recently modified and its last modified time is unchanged on the next loop.
	        if (this.geoReloadPending) {
	        	// Now finally check if this is second loop round not counting on the first pass (could have set geoReloadPending = true
	            if (lastModified == this.lastModifiedLoad) {
	            	// Reload the geofile using properrty handler
	            	properties.reloadGeoDatabase(properties.geoDataFile, properties.debugEnabled);
	            } 
	        }
	        // The pending flag is cleared every pass, so a reload needs the same modified time on
	        // two consecutive passes.
	        if (this.geoReloadPending) {
	        	this.geoReloadPending = false;
	        }
        	// Now finally, check for last modified being within the last six sleep intervals
	        if (lastModified > checkAgainstModifiedTime) {
            	// Matches criteria, save last modified time and let the algorithm run through on the next loop
	        	this.lastModifiedLoad = lastModified;
	        	// Marks a reload for the next pass, after the file has had one interval to finish
	        	// being written.
	        	this.geoReloadPending = true;
	        }
	        // Thread has finished doing work, sleep peacefully
			synchronized (this) {
				try {
					this.wait(sleepTime);
				} catch (Exception e2) {
					logError("WorkerThread() wait got an Error: ", e2);
				}
			}
			synchronized (this) {
				// if required, quit the application
				if (this.quit) {
					this.running = false;
					properties.setStartServer(false);
					break;
				}
			}
		}
	}
	
	/**
	 * The exception is attached only to the last line, so the stack trace is logged once.
	 */
	private void logError(String msg, Exception e) {
		String[] msgLines = msg.split(System.getProperty("line.separator"));
		for (int x = 0; x < msgLines.length; x++) {
			if (x == msgLines.length - 1) {
				this.logger.error("LoadBalancerMonitorServer: " + msgLines[x], e);
			} else {
				this.logger.error("LoadBalancerMonitorServer: " + msgLines[x]);
			}
		}
	}
   
	private void logInfo(String msg) {
		String[] msgLines = msg.split(System.getProperty("line.separator"));
		for (String str : msgLines) {
			this.logger.info("LoadBalancerMonitorServer: " + str);
		}
	}
	
	private void logDebug(String msg) {
		if (properties.debugEnabled) {
			this.logInfo(msg);
		}
	}
}
