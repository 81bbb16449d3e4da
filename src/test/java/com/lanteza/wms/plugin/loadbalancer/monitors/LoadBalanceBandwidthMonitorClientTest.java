/*
 * Tests the edge-side load reporting against a balancer run in the same process. The host-based
 * tests start a host with loadBalancerServer on a free port, make edge PropertyHandlers that point
 * at it, and run their monitor threads; they then poll the balancer's record of each edge with
 * TestHost.waitFor. The last two tests need no host: they call BandwidthMonitor.bandwidthRate and
 * checkConnectedClients directly and read the per-connection properties those calls store. Every
 * monitor and host that is started is quit or stopped in finally, so that no thread or bound port
 * is left behind for the next test.
 */
package com.lanteza.wms.plugin.loadbalancer.monitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.plugin.loadbalancer.TestHost;
import com.lanteza.wms.plugin.loadbalancer.general.LoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.HostExample;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.junit.Test;

public class LoadBalanceBandwidthMonitorClientTest {

	/**
	 * The start time is moved back by runningMillis, so getTimeRunningSeconds already reports that
	 * age: 20000 gives about 20 s.
	 */
	private static Client client(int id, String ip, long runningMillis) {
		Client client = new Client(id, ip, "rtmp://edge/vod", "");
		client.startMillis -= runningMillis;
		return client;
	}

	@Test
	public void edgeRegistersAndReportsItsLoad() throws Exception {
		int port = TestHost.freePort();
		HostExample host = TestHost.start(port, "loadBalancerServer", "true");
		IApplicationInstance vod = TestHost.emptyInstance("vod");
		Client first = client(1, "192.0.2.1", 20000);
		Client second = client(2, "192.0.2.2", 20000);
		vod.getClients().add(first);
		vod.getClients().add(second);
		vod.getClients().add(client(3, "127.0.0.1", 20000));
		PropertyHandler edge = TestHost.edge(port, "127.0.0.2:1935", TestHost.KEY);
		LoadBalanceBandwidthMonitorClient monitor = null;
		try {
			assertTrue(edge.clientRegistrationLogic());
			PropertyHandler.LBServerClient registered = LoadBalancerServer.getPropertyHandler().getClient("127.0.0.2:1935");
			assertNotNull(registered);
			monitor = TestHost.startMonitor(edge);
			// Waits for a first sample time of client 2 as well, so the bytes added below are
			// measured against a sample taken before them.
			TestHost.waitFor(() -> registered.connections == 2 && edge.getPropertyValue("2_RTMP:time") > 0);
			assertEquals(2, registered.connections);
			// 1,250,000 bytes more over 10 s (and the second or so since the sample) is about 1000 kbit/s each
			first.startMillis -= 10000;
			second.startMillis -= 10000;
			first.counter.addMessagesOutBytes(1250000);
			second.counter.addMessagesOutBytes(1250000);
			TestHost.waitFor(() -> registered.bandwidth > 1500);
			// Two clients at about 1000 kbit/s each come to at most 2000. The second or so between
			// the sample and the byte increase lowers the figure, which is why only a lower bound
			// of 1500 is checked.
			assertTrue(registered.bandwidth > 1500 && registered.bandwidth <= 2000);
		} finally {
			if (monitor != null)
				monitor.quit();
			host.stop();
		}
	}

	@Test
	public void repliesOkReregisterAndStop() throws Exception {
		int port = TestHost.freePort();
		HostExample host = TestHost.start(port, "loadBalancerServer", "true");
		TestHost.emptyInstance("vod");
		PropertyHandler edge = TestHost.edge(port, "127.0.0.2:1935", TestHost.KEY);
		// This edge is made with a different key from the balancer's.
		PropertyHandler wrongKey = TestHost.edge(port, "127.0.0.3:1935", "other-key");
		// A second free port on which nothing listens, so every update from this edge fails.
		PropertyHandler unreachable = TestHost.edge(TestHost.freePort(), "127.0.0.4:1935", TestHost.KEY);
		// Captured before the monitors start, so the first failed update is already in the list.
		List<String> log = TestHost.captureLog(TestHost.class.getName());
		LoadBalanceBandwidthMonitorClient edgeMonitor = TestHost.startMonitor(edge);
		LoadBalanceBandwidthMonitorClient wrongKeyMonitor = TestHost.startMonitor(wrongKey);
		LoadBalanceBandwidthMonitorClient unreachableMonitor = TestHost.startMonitor(unreachable);
		try {
			// an edge the load balancer does not know, as after a restart, is asked to register again
			PropertyHandler lb = LoadBalancerServer.getPropertyHandler();
			TestHost.waitFor(() -> lb.getClient("127.0.0.2:1935") != null && edge.getClientState());
			assertTrue(edge.getClientState());
			// Dropping the edge on the balancer side makes the running monitor register it again.
			lb.unregisterClient("127.0.0.2:1935");
			TestHost.waitFor(() -> lb.getClient("127.0.0.2:1935") != null);
			assertNotNull(lb.getClient("127.0.0.2:1935"));
			assertTrue(edgeMonitor.running());

			// The wrong-key monitor is expected to end by itself; join waits at most 5 s for that.
			wrongKeyMonitor.join(5000);
			assertFalse(wrongKeyMonitor.running());
			assertFalse(wrongKey.getClientState());
			assertEquals(null, lb.getClient("127.0.0.3:1935"));

			assertTrue(unreachableMonitor.running());
			assertTrue(log.stream().anyMatch(line -> line.startsWith("URLHandler.sendRequest: Update to '" + unreachable.serverURL + "' failed")));
		} finally {
			// wrongKeyMonitor needs no quit here, since the test has already seen it stop.
			edgeMonitor.quit();
			unreachableMonitor.quit();
			host.stop();
		}
	}

	@Test
	public void samplesBandwidthSinceEachSessionsFirstSample() {
		PropertyHandler edge = TestHost.edge(1, "127.0.0.2:1935", TestHost.KEY);
		BandwidthMonitor bandwidthMonitor = new BandwidthMonitor(edge, TestHost.LOGGER);
		IApplicationInstance vod = TestHost.emptyInstance("vod");
		// 500,000 bytes are already sent before the first sample, so they become that sample's
		// base and do not count in the rate.
		Client player = client(1, "192.0.2.1", 10000);
		player.counter.addMessagesOutBytes(500000);
		vod.getClients().add(player);
		// Only 5 s old, so it is left out of the count in every call below.
		vod.getClients().add(client(2, "192.0.2.2", 5000));
		Client source = client(3, "127.0.0.1", 10000);
		vod.getClients().add(source);
		// the first sample counts the player and rates it 0; the young client and the source are left out
		assertEquals("0.0:1", bandwidthMonitor.bandwidthRate("vod", vod, false));
		player.startMillis -= 10000;
		player.counter.addMessagesOutBytes(1250000);
		String[] rate = bandwidthMonitor.bandwidthRate("vod", vod, false).split(":");
		// Moving the start back 10 s and adding 1,250,000 bytes gives 1,250,000 × 8 / 10 / 1000 =
		// 1000 kbit/s, with 1 kbit/s tolerance. The result reads rate:count.
		assertEquals(1000, Double.parseDouble(rate[0]), 1);
		assertEquals("1", rate[1]);
		// a counter that went back below the first sample starts a new sample at 1 byte per second
		player.counter.addMessagesOutBytes(-1750000);
		// 500,000 + 1,250,000 − 1,750,000 leaves the counter at 0, below the first sample. 1 byte
		// per second is 8 bit/s, which is 0.008 kbit/s.
		assertEquals("0.008:1", bandwidthMonitor.bandwidthRate("vod", vod, false));
		edge.countSourceStreams = true;
		assertTrue(bandwidthMonitor.bandwidthRate("vod", vod, false).endsWith(":2"));
	}

	@Test
	public void dropsTheSamplesOfSessionsThatLeft() {
		PropertyHandler edge = TestHost.edge(1, "127.0.0.2:1935", TestHost.KEY);
		IApplicationInstance vod = TestHost.emptyInstance("vod");
		RTPSession session = new RTPSession("s1", "192.0.2.1", "rtsp://edge/vod/a.mp4", "");
		vod.getRTPSessions().add(session);
		vod.getClients().add(client(7, "192.0.2.2", 0));
		// Stored values are keyed as id_PROTOCOL:field, here for RTP session s1 and RTMP client 7.
		edge.updatePropertyValue("s1_RTP:time", 12);
		edge.updatePropertyValueLong("s1_RTP:bytes", 100);
		edge.updatePropertyValue("7_RTMP:time", 15);
		// The first check runs while s1 is still listed. The second runs after it is removed, so
		// only s1's values are cleared to 0 while client 7's time stays 15.
		edge.checkConnectedClients(VHostSingleton.getInstance("_defaultVHost_"));
		vod.getRTPSessions().remove(session);
		edge.checkConnectedClients(VHostSingleton.getInstance("_defaultVHost_"));
		assertEquals(0, edge.getPropertyValue("s1_RTP:time"), 0);
		assertEquals(0, edge.getPropertyValueLong("s1_RTP:bytes"));
		assertEquals(15, edge.getPropertyValue("7_RTMP:time"), 0);
	}
}
