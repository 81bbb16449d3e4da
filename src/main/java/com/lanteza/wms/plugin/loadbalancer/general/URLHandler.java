/*
 * Builds a GET request to the load balancer's serverURL carrying the action, this edge's id, a key
 * hashed from the shared encryption key and the id, the external reference and one load figure. It
 * reads the whole reply and turns the root element's attributes into a map with XMLParser. Any
 * failure, whether connecting, a status that makes getInputStream throw, or unparsable XML, is
 * logged and gives an empty map.
 */
package com.lanteza.wms.plugin.loadbalancer.general;

import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.logging.WMSLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Sends this edge's registration and load to the load balancer's client interface and returns the
 * reply's attributes; an empty map when the request fails.
 */
public class URLHandler {

	private PropertyHandler properties = null;
	private WMSLogger logger = null;
	private XMLParser xmlParser = new XMLParser();

	public URLHandler(PropertyHandler properties, WMSLogger logger) {
		this.properties = properties;
		this.logger = logger;
	}

	public HashMap<String, Object> clientConnectionURL(String action, boolean debug) {
		// Sends the connection count as it stands at the moment of the call.
		return sendRequest(action, "connections", Integer.toString(properties.connectionCurrent), debug);
	}

	public HashMap<String, Object> clientBandwidthURL(String action, boolean debug) {
		return sendRequest(action, "bandwidth", Double.toString(properties.bandwidthCurrent), debug);
	}

	private HashMap<String, Object> sendRequest(String action, String loadName, String loadValue, boolean debug) {
		// The key is the same MD5 of encryptionKey + serverID that the private interface computes
		// to check an edge. Each value is URL-encoded, but serverURL is used as given, so it must
		// already be a complete URL.
		String url = properties.serverURL + "?action=" + encode(action) + "&serverID=" + encode(properties.serverID)
				+ "&key=" + encode(MD5DigestUtils.generateHash(properties.encryptionKey + properties.serverID))
				+ "&externalReference=" + encode(properties.externalReference) + "&" + loadName + "=" + encode(loadValue);
		if (debug)
			logger.info("URLHandler.sendRequest: URL '" + url + "'");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// These timeouts bound how long a caller waits, including the synchronous registration
			// done during server start-up.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			String reply;
			// HttpURLConnection throws here for error statuses such as 404 or 500, so those
			// replies also end in the catch below.
			try (InputStream in = connection.getInputStream()) {
				reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (debug)
				logger.info("URLHandler.sendRequest: reply '" + reply + "'");
			return xmlParser.parse(reply);
		} catch (Exception e) {
			logger.error("URLHandler.sendRequest: " + action + " to '" + properties.serverURL + "' failed: " + e.toString());
			return new HashMap<String, Object>();
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
