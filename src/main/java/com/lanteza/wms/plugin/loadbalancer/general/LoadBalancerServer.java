/*
 * Reads the plug-in settings when the media server starts and, from two boolean properties, starts
 * the load balancer's monitor, the edge's bandwidth monitor client, or both on one host. The
 * PropertyHandler built here is kept in a static field so the HTTP interfaces can read it; until
 * onServerInit runs, both static getters return null. The edge registers with one synchronous
 * request before its monitor starts. At shutdown, each monitor that was started is told to quit.
 */
package com.lanteza.wms.plugin.loadbalancer.general;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.loadbalancer.impl.LoadBalancerReleaseInfo;
import com.lanteza.wms.plugin.loadbalancer.monitors.BandwidthMonitor;
import com.lanteza.wms.plugin.loadbalancer.monitors.LoadBalanceBandwidthMonitorClient;
import com.lanteza.wms.plugin.loadbalancer.monitors.LoadBalanceMonitorServer;
import com.lanteza.wms.server.Server;

/**
 * The server listener that the media server calls: it reads the settings and starts the load
 * balancer role (loadBalancerServer=true), the edge role (loadBalancerClient=true), or both.
 */
public class LoadBalancerServer {

	/**
	 * Static so that code holding no reference to this listener, such as the private interface,
	 * can reach the settings; a later onServerInit replaces it.
	 */
	private static PropertyHandler propertyHandler = null;
	private static WMSLogger logger = null;

	/**
	 * Stays null unless loadBalancerServer is true, which is why shutdown checks it before calling
	 * quit.
	 */
	private LoadBalanceMonitorServer monitorServer = null;
	private LoadBalanceBandwidthMonitorClient monitorClient = null;

	public static PropertyHandler getPropertyHandler() {
		return propertyHandler;
	}

	public static WMSLogger getLogger() {
		return logger;
	}

	public void onServerInit(Server server) {
		logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
		logger.info("LoadBalancerServer.onServerInit: " + LoadBalancerReleaseInfo.getProject() + " version " + LoadBalancerReleaseInfo.getVersion() + " build " + LoadBalancerReleaseInfo.getBuildNumber());
		WMSProperties properties = server.getProperties();
		PropertyHandler handler = new PropertyHandler(properties, logger);
		// Published before either role starts; the private interface still answers STOP until
		// setStartServer(true) runs on the next lines.
		propertyHandler = handler;
		if (properties.getPropertyBoolean("loadBalancerServer", false)) {
			handler.setStartServer(true);
			// The geo table is loaded before the monitor starts; a missing file leaves an empty
			// table and only logs a warning.
			handler.reloadGeoDatabase(handler.geoDataFile, handler.debugEnabled);
			monitorServer = new LoadBalanceMonitorServer(handler, logger);
			monitorServer.start();
			logger.info("LoadBalancerServer.onServerInit: load balancer started");
		}
		if (properties.getPropertyBoolean("loadBalancerClient", false)) {
			// Registration blocks start-up for up to the 10 second timeouts set in URLHandler; an
			// unconfirmed registration stores false, but the monitor below still starts.
			handler.updateStartClient(handler.clientRegistrationLogic());
			monitorClient = new LoadBalanceBandwidthMonitorClient(new BandwidthMonitor(handler, logger), new XMLParser(), new URLHandler(handler, logger), handler, logger);
			monitorClient.start();
			logger.info("LoadBalancerServer.onServerInit: edge '" + handler.externalReference + "' reporting to '" + handler.serverURL + "'");
		}
	}

	public void onServerShutdownStart(Server server) {
		if (monitorServer != null)
			monitorServer.quit();
		if (monitorClient != null)
			monitorClient.quit();
		logger.info("LoadBalancerServer.onServerShutdownStart: stopped");
	}
}
