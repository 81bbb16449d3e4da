/*
 * Holds the plug-in's settings, read once in the constructor, and the state that the HTTP
 * interfaces and the monitors share between threads. On the load balancer, edges are stored by
 * serverID as they register, and getCorrectLBServerClient narrows a copy of that list by domain,
 * geo region and least load to pick one edge. The geo table is rebuilt whole on each reload and
 * swapped in with one assignment. On an edge, propertyValues holds per-session samples, and
 * checkConnectedClients removes the samples of sessions that have gone. Different locks guard each
 * kind of state: the clientList monitor, this object for vhostSessions, and concurrent or volatile
 * fields for the rest.
 */
package com.lanteza.wms.plugin.loadbalancer.general;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plug-in's settings, read once from the server properties, with the state that the load
 * balancer and the edge share between their threads: the registered edges, the geo data, the
 * bandwidth samples and the running states.
 */
public class PropertyHandler {

	/**
	 * An edge as registered with the load balancer, with the load it last reported.
	 */
	public static class LBServerClient {
		/**
		 * The key under which the edge is stored in clientList, so a new registration with the
		 * same id replaces it.
		 */
		public final String serverID;
		public final String externalReference;
		// epoch seconds of the last report
		public volatile long timer;
		public volatile int connections;
		public volatile double bandwidth;

		public LBServerClient(String serverID, String externalReference, int connections, double bandwidth) {
			this.serverID = serverID;
			this.externalReference = externalReference;
			this.connections = connections;
			this.bandwidth = bandwidth;
			this.timer = System.currentTimeMillis() / 1000;
		}
	}

	private static class GeoRange {
		final long start;
		final long end;
		final String region;

		GeoRange(long start, long end, String region) {
			this.start = start;
			this.end = end;
			this.region = region;
		}
	}

	public String usageOrder;
	public String encryptionKey;
	public String geoDataFile;
	public String vHostNames;
	public String applicationsInclude;
	public String applicationsExclude;
	public boolean useConnection;
	public boolean useBandwidth;
	public boolean countSourceStreams;
	public String ignoreClientsList;
	public long developmentTimer;
	public boolean debugEnabled;
	public boolean debugURL;
	public boolean debugServerDecision;
	public boolean debugHTTPInterface;
	public long expiryTimer = 0;
	/**
	 * Volatile so URLHandler, which reports these values, sees the latest ones even when they are
	 * written on another thread.
	 */
	public volatile int connectionCurrent = 0;
	public volatile double bandwidthCurrent = 0;
	// edge only: the load balancer's client interface, where players are sent, and this edge's id
	public String serverURL;
	public String externalReference;
	public String serverID;

	private WMSLogger logger = null;
	private volatile boolean serverState = false;
	private volatile boolean clientState = false;
	/**
	 * Guarded by synchronizing on the map itself. Insertion order matters:
	 * getCorrectLBServerClient returns the first remaining candidate, so ties go to the edge
	 * registered earliest. Re-registering an id keeps its original position.
	 */
	private final Map<String, LBServerClient> clientList = new LinkedHashMap<String, LBServerClient>();
	/**
	 * Volatile and never changed in place: reloadGeoDatabase builds a new list and assigns it, so
	 * getRegion always scans either the old table or the complete new one.
	 */
	private volatile List<GeoRange> geoTable = new ArrayList<GeoRange>();
	/**
	 * Values are stored as Number so that the double and long setters can share one map. Keys such
	 * as "<sessionId>_RTMP:time" are removed again by checkConnectedClients.
	 */
	private final Map<String, Number> propertyValues = new ConcurrentHashMap<String, Number>();
	/**
	 * Maps each vhost to the session keys seen at its last check; it is used only inside the
	 * synchronized checkConnectedClients.
	 */
	private final Map<IVHost, Set<String>> vhostSessions = new HashMap<IVHost, Set<String>>();

	public PropertyHandler(WMSProperties properties, WMSLogger logger) {
		this.logger = logger;
		usageOrder = properties.getPropertyStr("loadBalancerUsageOrder", "");
		encryptionKey = properties.getPropertyStr("loadBalancerEncryptionKey", "");
		geoDataFile = properties.getPropertyStr("loadBalancerGeoDataFile", "");
		vHostNames = properties.getPropertyStr("loadBalancerVHostNames", "_defaultVHost_");
		applicationsInclude = properties.getPropertyStr("loadBalancerApplicationsInclude", "ANY");
		applicationsExclude = properties.getPropertyStr("loadBalancerApplicationsExclude", "");
		useConnection = properties.getPropertyBoolean("loadBalancerUseConnection", true);
		useBandwidth = properties.getPropertyBoolean("loadBalancerUseBandwidth", true);
		countSourceStreams = properties.getPropertyBoolean("loadBalancerCountSourceStreams", false);
		ignoreClientsList = properties.getPropertyStr("loadBalancerIgnoreClients", "FMLE");
		developmentTimer = properties.getPropertyLong("loadBalancerDevelopmentTimer", Long.MIN_VALUE);
		debugEnabled = properties.getPropertyBoolean("loadBalancerDebug", false);
		debugURL = properties.getPropertyBoolean("loadBalancerDebugURL", false);
		debugServerDecision = properties.getPropertyBoolean("loadBalancerDebugServerDecision", false);
		debugHTTPInterface = properties.getPropertyBoolean("loadBalancerDebugHTTPInterface", false);
		serverURL = properties.getPropertyStr("loadBalancerServerURL", "");
		externalReference = properties.getPropertyStr("loadBalancerExternalReference", "");
		// Defaults to the external reference, so an edge without its own id is known to the load
		// balancer by its reference.
		serverID = properties.getPropertyStr("loadBalancerServerID", externalReference);
	}

	public void setStartServer(boolean running) {
		serverState = running;
	}

	public boolean getServerState() {
		return serverState;
	}

	public void updateStartClient(boolean registered) {
		clientState = registered;
	}

	public boolean getClientState() {
		return clientState;
	}

	/**
	 * Registers this edge with the load balancer; true when the load balancer confirmed it.
	 */
	public boolean clientRegistrationLogic() {
		// A failed request returns an empty map, so Confirm reads as "" and the registration
		// counts as not confirmed instead of throwing.
		HashMap<String, Object> reply = new URLHandler(this, logger).clientConnectionURL("Register", debugURL);
		boolean registered = new XMLParser().getAttributeValue(reply, "Confirm").equals("OK");
		logger.info("PropertyHandler.clientRegistrationLogic: registration with '" + serverURL + "' " + (registered ? "confirmed" : "not confirmed"));
		return registered;
	}

	// A key never stored reads 0.
	public double getPropertyValue(String key) {
		// The default Integer 0 and any stored Double or Long all convert through Number, so a
		// value stored by either setter can be read by either getter.
		return propertyValues.getOrDefault(key, 0).doubleValue();
	}

	public void updatePropertyValue(String key, double value) {
		propertyValues.put(key, value);
	}

	public long getPropertyValueLong(String key) {
		return propertyValues.getOrDefault(key, 0).longValue();
	}

	public void updatePropertyValueLong(String key, long value) {
		propertyValues.put(key, value);
	}

	/**
	 * Drops the samples of sessions that were on the vhost at its previous check and are gone now.
	 */
	public synchronized void checkConnectedClients(IVHost vhost) {
		// Each id gets its protocol as a suffix, so an RTMP client and an HTTP session with the
		// same id stay distinct.
		Set<String> current = new HashSet<String>();
		for (String appName : vhost.getApplicationNames()) {
			IApplication application = vhost.getApplication(appName);
			for (String instanceName : application.getAppInstanceNames()) {
				IApplicationInstance appInstance = application.getAppInstance(instanceName);
				for (IClient client : appInstance.getClients())
					current.add(client.getClientId() + "_RTMP");
				for (IHTTPStreamerSession httpSession : appInstance.getHTTPStreamerSessions())
					current.add(httpSession.getSessionId() + "_HTTP");
				for (RTPSession rtpSession : appInstance.getRTPSessions())
					current.add(rtpSession.getSessionId() + "_RTP");
			}
		}
		// put returns the previous set; on a vhost's first check there is nothing to compare
		// against, so no samples are removed.
		Set<String> previous = vhostSessions.put(vhost, current);
		if (previous == null)
			return;
		// What remains is the set of sessions that have gone. For example, previous {1_RTMP,
		// 2_HTTP} and current {2_HTTP, 3_RTP} leave 1_RTMP, whose ":time" and ":bytes" entries are
		// then removed.
		previous.removeAll(current);
		for (String gone : previous) {
			propertyValues.remove(gone + ":time");
			propertyValues.remove(gone + ":bytes");
		}
	}

	public List<LBServerClient> getClientList() {
		synchronized (clientList) {
			// The list is copied under the lock so callers can iterate it without holding the
			// lock. The LBServerClient objects themselves are shared, so their load fields may
			// still change.
			return new ArrayList<LBServerClient>(clientList.values());
		}
	}

	public LBServerClient getClient(String serverID) {
		synchronized (clientList) {
			return clientList.get(serverID);
		}
	}

	public void registerClient(String serverID, String externalReference, int connections, double bandwidth) {
		synchronized (clientList) {
			clientList.put(serverID, new LBServerClient(serverID, externalReference, connections, bandwidth));
		}
	}

	public void unregisterClient(String serverID) {
		synchronized (clientList) {
			clientList.remove(serverID);
		}
	}

	/**
	 * Picks the edge for a player: the registered edges, those whose reference contains the
	 * domain name when any does, then narrowed by each word of the usage order in turn.
	 */
	public LBServerClient getCorrectLBServerClient(String usageOrder, String ip, String appName, String domainName) {
		// The domain check is a substring match on the reference, and it narrows the list only
		// when at least one edge matches.
		List<LBServerClient> candidates = getClientList();
		if (domainName != null && domainName.length() > 0) {
			List<LBServerClient> inDomain = new ArrayList<LBServerClient>();
			for (LBServerClient client : candidates)
				if (client.externalReference.contains(domainName))
					inDomain.add(client);
			if (!inDomain.isEmpty())
				candidates = inDomain;
		}
		// An empty or unknown word matches neither branch, leaves kept empty and changes nothing;
		// an empty usage order therefore picks the first registered edge.
		for (String usage : usageOrder.split(",")) {
			usage = usage.trim().toLowerCase();
			List<LBServerClient> kept = new ArrayList<LBServerClient>();
			if (usage.equals("geo")) {
				// Null when the ip is not dotted IPv4 or lies in no range; the geo step then keeps
				// nothing and is skipped.
				String region = getRegion(ip);
				for (LBServerClient client : candidates)
					if (region != null && region.equals(getRegion(client.externalReference.split(":")[0])))
						kept.add(client);
			}
			if (usage.equals("connection") || usage.equals("bandwidth")) {
				// All edges tied at the least load are kept. For example, connections A=5, B=1,
				// C=3 give least=1 and keep B only.
				double least = Double.MAX_VALUE;
				for (LBServerClient client : candidates)
					least = Math.min(least, usage.equals("connection") ? client.connections : client.bandwidth);
				for (LBServerClient client : candidates)
					if ((usage.equals("connection") ? client.connections : client.bandwidth) == least)
						kept.add(client);
			}
			// A step that would remove every candidate is skipped, so the list is never emptied;
			// target is null only when no edge is registered.
			if (!kept.isEmpty())
				candidates = kept;
		}
		LBServerClient target = candidates.isEmpty() ? null : candidates.get(0);
		if (debugServerDecision)
			logger.info("PropertyHandler.getCorrectLBServerClient: ip '" + ip + "' appName '" + appName + "' domainName '" + domainName + "' chose '" + (target == null ? "none" : target.externalReference) + "'");
		return target;
	}

	/**
	 * Loads the geo data, lines of "startIPv4,endIPv4,region", in place of the table held so far.
	 */
	public void reloadGeoDatabase(String file, boolean debug) {
		List<GeoRange> table = new ArrayList<GeoRange>();
		// A missing file still replaces the table with an empty one, so regions loaded earlier are
		// dropped.
		if (!new File(file).isFile()) {
			logger.warn("PropertyHandler.reloadGeoDatabase: geo data file '" + file + "' not found, no regions loaded");
		} else {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					String[] fields = line.split(",");
					// A line without exactly three fields gets start -1. The check below then
					// stops at start < 0, before it reads fields[2].
					long start = fields.length == 3 ? toNumber(fields[0].trim()) : -1;
					long end = fields.length == 3 ? toNumber(fields[1].trim()) : -1;
					if (start < 0 || end < start || fields[2].trim().length() == 0) {
						logger.warn("PropertyHandler.reloadGeoDatabase: skipping bad line '" + line + "'");
						continue;
					}
					table.add(new GeoRange(start, end, fields[2].trim()));
				}
			} catch (Exception e) {
				logger.error("PropertyHandler.reloadGeoDatabase: reading '" + file + "' failed", e);
			}
		}
		geoTable = table;
		if (debug)
			logger.info("PropertyHandler.reloadGeoDatabase: " + table.size() + " ranges loaded from '" + file + "'");
	}

	// The region of the first range holding the IPv4 address, or null.
	private String getRegion(String ip) {
		long number = toNumber(ip);
		// Ranges are scanned in file order, so where ranges overlap the earliest one wins.
		for (GeoRange range : geoTable)
			if (number >= range.start && number <= range.end)
				return range.region;
		return null;
	}

	// A dotted IPv4 address as a number, or -1 when it is not one.
	private static long toNumber(String ip) {
		// The limit -1 keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
		// rejected.
		String[] parts = ip == null ? new String[0] : ip.split("\\.", -1);
		if (parts.length != 4)
			return -1;
		long number = 0;
		for (String part : parts) {
			if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255)
				return -1;
			number = number * 256 + Integer.parseInt(part);
		}
		return number;
	}
}
