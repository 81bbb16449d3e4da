/*
 * Starts a host in the load balancer role only, registers edges directly in its PropertyHandler,
 * and checks each kind of reply the public interface gives: SMIL, an HLS redirect, the bare server
 * reference, and errors.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.plugin.loadbalancer.TestHost;
import com.lanteza.wms.plugin.loadbalancer.general.LoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;
import com.lanteza.wms.server.HostExample;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class LoadBalancerPublicInterfaceTest {

	@Test
	public void sendsPlayersToTheChosenEdge() throws Exception {
		File geoData = File.createTempFile("geodata", ".csv");
		Files.writeString(geoData.toPath(), "192.0.2.0,192.0.2.255,a\n127.0.0.2,127.0.0.2,a\n");
		int port = TestHost.freePort();
		HostExample host = TestHost.start(port, "loadBalancerServer", "true", "loadBalancerUsageOrder", "connection", "loadBalancerGeoDataFile", geoData.getPath());
		String lb = "http://127.0.0.1:" + port;
		try {
			assertTrue(TestHost.get(lb + "/vod/sample.mp4/loadbalancer.smil")[3].contains("<ERROR>No Load Balanced servers available</ERROR>"));
			PropertyHandler handler = LoadBalancerServer.getPropertyHandler();
			// Edges are added straight into the handler, without the HTTP registration step.
			handler.registerClient("A", "127.0.0.2:1935", 5, 0);
			handler.registerClient("B", "127.0.0.3:1935", 1, 0);
			String[] smil = TestHost.get(lb + "/vod/sample.mp4/loadbalancer.smil");
			assertEquals("text/xml", smil[1]);
			// With usage order "connection", B wins with 1 connection against A's 5.
			assertTrue(smil[3].contains("<meta base=\"rtmp://127.0.0.3:1935/vod/_definst_\" />"));
			assertTrue(smil[3].contains("<video src=\"mp4:sample.mp4\" />"));
			// The m3u8 scheme gives a 302 to the chosen edge's playlist with an empty body; the
			// next line shows the scheme name is matched without regard to case.
			assertArrayEquals(new String[] { "302", null, "http://127.0.0.3:1935/vod/_definst_/mp4:sample.mp4/playlist.m3u8", "" },
					TestHost.get(lb + "/vod/sample.mp4?scheme=m3u8"));
			assertEquals("302", TestHost.get(lb + "/vod/sample.mp4?scheme=M3U8")[0]);
			assertArrayEquals(new String[] { "200", "text/html", null, "127.0.0.3:1935" }, TestHost.get(lb + "/vod/sample.mp4?request=server"));
			// The public field is read on each request, as the next two replies show.
			handler.usageOrder = "geo,connection";
			assertEquals("127.0.0.2:1935", TestHost.get(lb + "/vod/sample.mp4?request=server&IP=192.0.2.7")[3]);
			assertEquals("127.0.0.3:1935", TestHost.get(lb + "/vod/sample.mp4?request=server&IP=198.51.100.7")[3]);
			assertTrue(TestHost.get(lb + "/")[3].contains("<ERROR>Invalid Content Requested</ERROR>"));
			// the Host header's domain keeps the edges in it, though they have more connections
			handler.registerClient("C", "edge.example.test:1935", 9, 0);
			// A raw socket is used so the request can carry its own Host header.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.getOutputStream().write("GET /vod/sample.mp4?request=server HTTP/1.0\r\nHost: lb.example.test:1935\r\n\r\n".getBytes());
				assertTrue(new String(socket.getInputStream().readAllBytes()).endsWith("\r\n\r\nedge.example.test:1935"));
			}
		} finally {
			host.stop();
		}
	}
}
