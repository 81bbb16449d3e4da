package com.lanteza.wms.plugin.loadbalancer.monitors;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;
import com.lanteza.wms.plugin.loadbalancer.general.URLHandler;
import com.lanteza.wms.plugin.loadbalancer.general.XMLParser;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Polls every configured vhost on a fixed interval, totals bandwidth and connection counts across
 * included applications, and reports them to the remote load balancer until quit is signalled.
 */
public class LoadBalanceBandwidthMonitorClient extends Thread {

	private WMSLogger logger = null;
	private PropertyHandler properties = null;
	private URLHandler urlHandler = null;
	
	private XMLParser xmlInfo = null;
	private BandwidthMonitor bandwidthMonitor = null;
	private boolean running = true;
	private boolean quit = false;
	private int sleepTime = 10000;
	private Double serverTotalBandwidthInUse = Double.valueOf(0.0d);
	private int serverTotalConnectionsInUse = 0;

	/*
	 * Constructor
	 * 
	 * @param BandwidthMonitor bandwidthMonitor
	 * 		bandwidth monitor to retrieve bandwidth utilisation from wowza
	 * @param XMLParser xmlInfo
	 * 		parser to decode XML communications with the remote load balancer
	 * @param URLHandler urlHandler
	 * 		handler to process discrete client updates
	 * @param PropertyHandler properties
	 * 		read application settings
	 * @param WMSLogger logger
	 * 		write application logging
	 *
	 */
	public LoadBalanceBandwidthMonitorClient(BandwidthMonitor bandwidthMonitor, XMLParser xmlInfo, URLHandler urlHandler, PropertyHandler properties, WMSLogger logger) {
		this.bandwidthMonitor = bandwidthMonitor;
		this.xmlInfo = xmlInfo;
		this.urlHandler = urlHandler;
		this.properties = properties;
		this.logger = logger;
	}
	
	/*
	 * Returns if monitor is running
	 *
	 * @synchronized
	 */
	public synchronized boolean running() {
		return this.running;
	}
	
	/*
	 * Markk thread to be quit
	 *
	 * @synchronized
	 */
	public synchronized void quit() {
		this.quit = true;
		this.notify();
	}
	
	/*
	 * Sets the sleep time before querying wowza for new information
	 *
	 * @synchronized
	 */
	public synchronized void setSleepTime(int seconds) {
		// Takes seconds and stores milliseconds, e.g. 15 becomes 15000; the new value is used from
		// the next wait onward.
		sleepTime = seconds*1000;
	}
	
	/**
	 * Primary thread to monitor WMS for connections, and process clients
	 */
	public void run() {
		HashMap<String, Object> urlSaysSettings;
		
		while (true) {

			//  Check if the development time has expired on the server, and shutdown if necessary
			if(properties.developmentTimer != Long.MIN_VALUE) {
				// developmentTimer is compared in epoch seconds; Long.MIN_VALUE means no expiry is
				// set.
				if(System.currentTimeMillis() / 1000 > properties.developmentTimer) {
					logInfo("WorkerThread() Development Timer Expired, shutting down client.");
    				// Only sets the flag, so this pass still reports and sleeps a full interval
    				// before the loop exits.
    				quit = true;
    			}
			}
			
			String vHosts = properties.vHostNames; 
			String [] vHostList = null;
		    try {
		    	// A comma separated list such as "_defaultVHost_,other" gives two names; spaces
		    	// are not trimmed, so a name must match exactly.
		    	vHostList = vHosts.split(",");
		    } catch (Exception e) {
		    	vHostList[0] = vHosts;
		    }
			// Totals are reset every pass, so each update carries one snapshot rather than a
			// running sum.
			serverTotalBandwidthInUse = Double.valueOf(0.0d);
			serverTotalConnectionsInUse = 0;
	    	// loop through all the vhosts
			for (int x=0; x<vHostList.length; x++) {
    			IVHost vhost  =  VHostSingleton.getInstance(vHostList[x]);
    			// loop through each application on the vhost
    			Iterator<String> itrApp = vhost.getApplicationNames().iterator();
    			while (itrApp.hasNext()) {
    				try {
    					// Now we should have a handle to an application on the server
    					String sApp = itrApp.next();
    					// For the current application, get all the running instances and loop
    					Iterator<String> itrAppInstance = vhost.getApplication(sApp).getAppInstanceNames().iterator();
    					while (itrAppInstance.hasNext()) {
    						String sAppInstance = itrAppInstance.next();
    						// The exclude list is checked before the include list, so an
    						// application named in both is skipped.
    						if (properties.applicationsExclude.contains(sApp)) {
    							continue;
    						}
    						// "ANY" in the include list admits every application that is not
    						// excluded.
    						if (!properties.applicationsInclude.contains(sApp) && !properties.applicationsInclude.contains("ANY")) {
    							continue;
    						}
        					// Get a pointer to the application instance
            				IApplicationInstance appInstance = vhost.getApplication(sApp).getAppInstance(sAppInstance);
            				String allData = this.bandwidthMonitor.bandwidthRate(sApp, appInstance, properties.debugEnabled);
            				// bandwidthRate is expected to return "rate:count", e.g. "1250.5:3"
            				// adds 1250.5 to bandwidth and 3 to connections.
            				String [] outputResult = allData.split(":");
            				Double bandwidthRateVal = Double.parseDouble(outputResult[0]);
            				int clientCountVal = Integer.parseInt(outputResult[1]);
            				// Add to global counters
        					this.serverTotalBandwidthInUse = this.serverTotalBandwidthInUse + bandwidthRateVal;
        					this.serverTotalConnectionsInUse = this.serverTotalConnectionsInUse + clientCountVal;
        					logDebug("WorkerThread() Bandwidth for '" + sApp + "' is '" + bandwidthRateVal + "' client count is '" + clientCountVal + "'");
     					}
    				} catch (Exception e) {
    					// ignored, continue with the next application
    				}
    			}
    			// Check for idle clients
    			properties.checkConnectedClients(vhost);
			}
			// Now we have the server values of bandwidth and connection totals we can send an update message
			if (properties.useConnection) {
				// The count must be stored on properties before the call, because the update URL
				// reads the current value from there.
				properties.connectionCurrent = this.serverTotalConnectionsInUse;
    			urlSaysSettings = urlHandler.clientConnectionURL("Update", properties.debugURL);
    			// Confirm is read once for each reply value; OK, REREGISTER and STOP are handled
    			// independently.
    			if (xmlInfo.getAttributeValue(urlSaysSettings, "Confirm").equals("OK")) {
    				logDebug("WorkerThread() Client - Connection balancing update completed");
    			}
    			if (xmlInfo.getAttributeValue(urlSaysSettings, "Confirm").equals("REREGISTER")) {
    				logDebug("WorkerThread() Thread asked to re-register. Probably main load balancer restart");
    				// The client is marked stopped while registration runs, then marked with
    				// whatever registration returned.
    				properties.updateStartClient(false);
    				properties.updateStartClient(properties.clientRegistrationLogic());
    			}    			
    			if (xmlInfo.getAttributeValue(urlSaysSettings, "Confirm").equals("STOP")) {
    				// No need to set client state 
    				logDebug("WorkerThread() Thread asked to close remotely");
    				quit = true;
    			}    			
			}
			if (properties.useBandwidth) {
				// A negative total is reported as Double.MAX_VALUE.
				if (this.serverTotalBandwidthInUse >= 0) {
					properties.bandwidthCurrent = this.serverTotalBandwidthInUse;
				} else {
					properties.bandwidthCurrent = Double.MAX_VALUE;
				}
				urlSaysSettings = urlHandler.clientBandwidthURL("Update", properties.debugURL);
    			if (xmlInfo.getAttributeValue(urlSaysSettings, "Confirm").equals("OK")) {
    				logDebug("WorkerThread() Client - Bandwidth balancing update completed");
    			}
    			if (xmlInfo.getAttributeValue(urlSaysSettings, "Confirm").equals("REREGISTER")) {
    				logDebug("WorkerThread() Thread asked to re-register. Probably main load balancer restart");
    				properties.updateStartClient(false);
    				properties.updateStartClient(properties.clientRegistrationLogic());
    			}    			
    			if (xmlInfo.getAttributeValue(urlSaysSettings, "Confirm").equals("STOP")) {
    				logDebug("WorkerThread() Thread asked to close remotely");
    				quit = true;
    			}    			
			}
			// Go to sleep for a bit, either exit or loop again
	        synchronized (this) {
	        	// wait until the sleep time passes or quit is signaled
	        	try {
	            	// quit() calls notify, which ends this wait early so shutdown does not wait
	            	// out the full interval.
	            	this.wait(this.sleepTime);
	        	} catch (Exception e2) {
	        		logError("WorkerThread() wait: " + e2.toString());
	        	}
	        }
	        synchronized(this) {
	        	if(this.quit) {
	        		logDebug("WorkerThread() stopping due to quit signaled");
	        		// running and quit are read and written under this lock so running() and
	        		// quit() see consistent values.
	        		this.running = false;
        			//  Mark the client as stopped
        			properties.updateStartClient(false);
	        		break;
	        	}
	        }
		}
	}
	
	private void logError(String msg) {
		// Each line of a multi line message is logged separately with the class prefix.
		String[] msgLines = msg.split(System.getProperty("line.separator"));
		for (String str : msgLines) {
			this.logger.error("LoadBalancerBandwitdhMonitorClient: " + str);
		}
	}
   
	private void logInfo(String msg) {
		String[] msgLines = msg.split(System.getProperty("line.separator"));
		for (String str : msgLines) {
			this.logger.info("LoadBalancerBandwitdhMonitorClient: " + str);
		}
	}
	
	private void logDebug(String msg) {
		if (properties.debugEnabled) {
			this.logInfo(msg);
		}
	}

}
