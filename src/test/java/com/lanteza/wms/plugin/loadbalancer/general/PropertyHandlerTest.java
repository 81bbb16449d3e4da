/*
 * Tests edge selection and geo-data loading directly on a PropertyHandler built from empty
 * settings, with edges registered by hand and geo data written to a temporary file.
 */
package com.lanteza.wms.plugin.loadbalancer.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class PropertyHandlerTest {

	private static PropertyHandler handler(String geoData) throws Exception {
		PropertyHandler handler = new PropertyHandler(new WMSProperties(), TestHost.LOGGER);
		File file = File.createTempFile("geodata", ".csv");
		Files.writeString(file.toPath(), geoData);
		handler.reloadGeoDatabase(file.getPath(), false);
		return handler;
	}

	private static String choose(PropertyHandler handler, String usageOrder, String ip, String domainName) {
		PropertyHandler.LBServerClient target = handler.getCorrectLBServerClient(usageOrder, ip, "vod/_definst_", domainName);
		return target == null ? null : target.serverID;
	}

	@Test
	public void narrowsByDomainThenEachWordOfTheUsageOrder() throws Exception {
		PropertyHandler handler = handler("10.0.0.0,10.0.0.255,north\n10.0.1.0,10.0.1.255,south\n");
		// No edge is registered yet, so no step can produce a candidate.
		assertNull(choose(handler, "connection", "10.0.0.9", ""));
		handler.registerClient("A", "10.0.0.1:1935", 5, 100);
		handler.registerClient("B", "10.0.1.1:1935", 1, 900);
		handler.registerClient("C", "edge.example.net:1935", 3, 50);
		// An empty usage order applies no step, so the first edge registered wins.
		assertEquals("A", choose(handler, "", "10.0.0.9", ""));
		// The word is trimmed and lower-cased, and B has the fewest connections (1).
		assertEquals("B", choose(handler, " Connection ", "10.0.0.9", ""));
		assertEquals("C", choose(handler, "bandwidth", "10.0.0.9", ""));
		assertEquals("A", choose(handler, "geo,bandwidth", "10.0.0.9", ""));
		assertEquals("B", choose(handler, "GEO,connection", "10.0.1.9", ""));
		assertEquals("B", choose(handler, "geo,connection", "10.0.2.9", ""));
		assertEquals("C", choose(handler, "connection", "10.0.0.9", ".example.net"));
		// No reference contains ".example.org", so every edge stays a candidate and B has the
		// fewest connections.
		assertEquals("B", choose(handler, "connection", "10.0.0.9", ".example.org"));
	}

	@Test
	public void readsGeoDataSkippingCommentsAndBadLines() throws Exception {
		// The handler logs through TestHost.LOGGER, hence the capture under TestHost's name.
		List<String> log = TestHost.captureLog(TestHost.class.getName());
		PropertyHandler handler = handler("# regions\n\n10.0.0.0,10.0.0.255,north\n10.0.1.0,south\n10.0.2.0,10.0.2.300,east\n10.0.1.0,10.0.1.255,south\n");
		handler.registerClient("N", "10.0.0.1:1935", 9, 0);
		handler.registerClient("S", "10.0.1.1:1935", 9, 0);
		handler.registerClient("E", "10.0.2.1:1935", 1, 0);
		assertEquals("S", choose(handler, "geo,connection", "10.0.1.9", ""));
		assertEquals("E", choose(handler, "geo,connection", "10.0.2.9", ""));
		assertTrue(log.contains("PropertyHandler.reloadGeoDatabase: skipping bad line '10.0.1.0,south'"));
		assertTrue(log.contains("PropertyHandler.reloadGeoDatabase: skipping bad line '10.0.2.0,10.0.2.300,east'"));
		handler.reloadGeoDatabase("/nonexistent/geodata.csv", false);
		assertEquals("E", choose(handler, "geo,connection", "10.0.1.9", ""));
		assertTrue(log.contains("PropertyHandler.reloadGeoDatabase: geo data file '/nonexistent/geodata.csv' not found, no regions loaded"));
	}
}
