/*
 * Tests LoadBalanceMonitorServer, the balancer-side loop thread, through three cases: dropping
 * edges that have not reported for over 60 s, reloading the geo data file only after it has
 * stopped changing, and shutting down both edge and balancer once developmentTimer has passed.
 * startMonitor gives the thread a sleep time of 1 so that each case settles within
 * TestHost.waitFor. Each test quits its monitor, and stops its host where one is started, in
 * finally.
 */
package com.lanteza.wms.plugin.loadbalancer.monitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.TestHost;
import com.lanteza.wms.plugin.loadbalancer.general.LoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;
import com.lanteza.wms.server.HostExample;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class LoadBalanceMonitorServerTest {

	private static LoadBalanceMonitorServer startMonitor(PropertyHandler handler) {
		LoadBalanceMonitorServer monitor = new LoadBalanceMonitorServer(handler, TestHost.LOGGER);
		monitor.setSleepTime(1);
		monitor.start();
		return monitor;
	}

	@Test
	public void dropsEdgesSilentForOverAMinute() throws Exception {
		int port = TestHost.freePort();
		HostExample host = TestHost.start(port, "loadBalancerServer", "true", "loadBalancerUsageOrder", "connection");
		List<String> log = TestHost.captureLog(TestHost.class.getName());
		PropertyHandler handler = LoadBalancerServer.getPropertyHandler();
		LoadBalanceMonitorServer monitor = startMonitor(handler);
		try {
			// Both edges are registered directly on the balancer's handler, without any edge
			// monitor sending updates.
			handler.registerClient("silent", "127.0.0.2:1935", 0, 0);
			handler.registerClient("recent", "127.0.0.3:1935", 9, 0);
			// timer is counted in seconds here. 61 and 59 straddle the 60 s limit, so only
			// "silent" is expected to go.
			handler.getClient("silent").timer -= 61;
			handler.getClient("recent").timer -= 59;
			TestHost.waitFor(() -> handler.getClient("silent") == null);
			assertNull(handler.getClient("silent"));
			// After the drop, a public request for a stream is answered with the remaining edge.
			assertEquals("127.0.0.3:1935", TestHost.get("http://127.0.0.1:" + port + "/vod/a.mp4?request=server")[3]);
			// The log names the dropped edge by the MD5 of key plus serverID, not by its serverID.
			assertTrue(log.contains("LoadBalancerMonitorServer: WorkerThread() LbServerClient UnRegistered '" + MD5DigestUtils.generateHash(TestHost.KEY + "silent") + "'"));
		} finally {
			monitor.quit();
			host.stop();
		}
	}

	@Test
	public void reloadsGeoDataOnceTheFileHasSettled() throws Exception {
		File geoData = File.createTempFile("geodata", ".csv");
		Files.writeString(geoData.toPath(), "10.0.0.0,10.0.0.255,north\n");
		geoData.setLastModified(System.currentTimeMillis() - 3600000);
		WMSProperties properties = new WMSProperties();
		properties.put("loadBalancerGeoDataFile", geoData.getPath());
		PropertyHandler handler = new PropertyHandler(properties, TestHost.LOGGER);
		handler.reloadGeoDatabase(handler.geoDataFile, false);
		handler.registerClient("north", "10.0.0.1:1935", 0, 0);
		handler.registerClient("south", "10.0.1.1:1935", 0, 0);
		assertEquals("north", handler.getCorrectLBServerClient("geo", "10.0.1.9", "", "").serverID);
		// The rewrite adds a south range and sets the modification time to now.
		Files.writeString(geoData.toPath(), "10.0.0.0,10.0.0.255,north\n10.0.1.0,10.0.1.255,south\n");
		LoadBalanceMonitorServer monitor = startMonitor(handler);
		try {
			Thread.sleep(500);
			// Half a second after the rewrite, the old data is still in use.
			assertEquals("north", handler.getCorrectLBServerClient("geo", "10.0.1.9", "", "").serverID);
			TestHost.waitFor(() -> handler.getCorrectLBServerClient("geo", "10.0.1.9", "", "").serverID.equals("south"));
			assertEquals("south", handler.getCorrectLBServerClient("geo", "10.0.1.9", "", "").serverID);
		} finally {
			monitor.quit();
		}
	}

	@Test
	public void stopsBothRolesOnceTheDevelopmentTimerHasPassed() throws Exception {
		int port = TestHost.freePort();
		HostExample host = TestHost.start(port, "loadBalancerServer", "true");
		PropertyHandler handler = LoadBalancerServer.getPropertyHandler();
		handler.registerClient("A", "127.0.0.2:1935", 0, 0);
		PropertyHandler edge = TestHost.edge(port, "127.0.0.2:1935", TestHost.KEY);
		// developmentTimer is in seconds. Setting it 1 s in the past lets it expire at once.
		edge.developmentTimer = System.currentTimeMillis() / 1000 - 1;
		LoadBalanceBandwidthMonitorClient edgeMonitor = TestHost.startMonitor(edge);
		try {
			edgeMonitor.join(5000);
			assertFalse(edgeMonitor.running());
			handler.developmentTimer = System.currentTimeMillis() / 1000 - 1;
			LoadBalanceMonitorServer monitor = startMonitor(handler);
			monitor.join(5000);
			assertFalse(monitor.running());
			assertFalse(handler.getServerState());
			// After the stop, a public request finds no edge.
			assertTrue(TestHost.get("http://127.0.0.1:" + port + "/vod/a.mp4?request=server")[3].contains("No Load Balanced servers available"));
			// An Update from a registered edge is now answered with Confirm="STOP". Its key is the
			// MD5 of the shared key plus the serverID.
			assertTrue(TestHost.get("http://127.0.0.1:" + port + "/loadbalancerclient?action=Update&serverID=A&key=" + MD5DigestUtils.generateHash(TestHost.KEY + "A"))[3].contains("Confirm=\"STOP\""));
		} finally {
			host.stop();
		}
	}
}
