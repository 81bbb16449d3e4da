/*
 * Drives the ClientConnections module against a balancer started by
 * LoadBalancerServer.onServerInit alone, with usage order "connection" and no HTTP host. With no
 * edge registered, an RTMP connect is rejected. Once edges exist, RTMP and RTSP connections are
 * redirected to the edge with the fewest connections, or to an edge in the request's domain,
 * keeping path, app instance, query and scheme but taking the edge's host and port. An encoder and
 * an HLS session are handled differently, and the module attaches and detaches a listener on each
 * stream.
 */
package com.lanteza.wms.plugin.loadbalancer.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.plugin.loadbalancer.general.LoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStream;

import org.junit.Test;

public class ClientConnectionsTest {

	@Test
	public void redirectsRtmpAndRtspToTheChosenEdge() {
		// Server is a shared singleton, so settings from other tests are cleared first.
		Server.getInstance().getProperties().clear();
		Server.getInstance().getProperties().put("loadBalancerServer", "true");
		Server.getInstance().getProperties().put("loadBalancerUsageOrder", "connection");
		LoadBalancerServer start = new LoadBalancerServer();
		start.onServerInit(Server.getInstance());
		try {
			ClientConnections module = new ClientConnections();
			module.onAppStart(null);
			Client noEdge = new Client(1, "192.0.2.1", "rtmp://lb:1935/vod", "");
			module.onConnect(noEdge, null, null);
			assertTrue(noEdge.rejected);

			PropertyHandler handler = LoadBalancerServer.getPropertyHandler();
			handler.registerClient("A", "127.0.0.2:1935", 5, 0);
			// B has 1 connection to A's 5, so every redirect below picks B.
			handler.registerClient("B", "127.0.0.3:1935", 1, 0);
			Client player = new Client(2, "192.0.2.1", "rtmp://lb:1935/vod", "token=1");
			module.onConnect(player, null, null);
			// The query string is carried over onto the edge URL.
			assertEquals("rtmp://127.0.0.3:1935/vod?token=1", player.redirectURL);
			assertFalse(player.rejected);
			Client withInstance = new Client(4, "192.0.2.1", "rtmp://lb:1935/live/_definst_", "");
			module.onConnect(withInstance, null, null);
			assertEquals("rtmp://127.0.0.3:1935/live/_definst_", withInstance.redirectURL);
			Client secure = new Client(5, "192.0.2.1", "rtmps://lb:443/live/room1", "");
			module.onConnect(secure, null, null);
			// The rtmps scheme is kept, but port 443 becomes the edge's 1935.
			assertEquals("rtmps://127.0.0.3:1935/live/room1", secure.redirectURL);

			Client encoder = new Client(3, "192.0.2.2", "rtmp://lb:1935/vod", "");
			// A client whose connectflashVer is FMLE/3.0 gets no redirect.
			encoder.properties.put("connectflashVer", "FMLE/3.0");
			module.onConnect(encoder, null, null);
			assertNull(encoder.redirectURL);

			RTPSession rtsp = new RTPSession("r1", "192.0.2.1", "rtsp://lb:1935/vod/mp4:sample.mp4", "");
			module.onRTPSessionCreate(rtsp);
			assertEquals("rtsp://127.0.0.3:1935/vod/mp4:sample.mp4", rtsp.redirectURL);
			// RTSP sessions are redirected with status 301.
			assertEquals(301, rtsp.redirectCode);
			RTPSession instance = new RTPSession("r2", "192.0.2.1", "rtsp://lb:1935/vod/_definst_/mp4:a.mp4", "");
			module.onRTPSessionCreate(instance);
			assertEquals("rtsp://127.0.0.3:1935/vod/_definst_/mp4:a.mp4", instance.redirectURL);
			// the host's domain keeps the edges in it, though they have more connections
			handler.registerClient("C", "edge.example.test:1935", 9, 0);
			RTPSession inDomain = new RTPSession("r3", "192.0.2.1", "rtsp://lb.example.test:1935/vod/mp4:sample.mp4", "");
			module.onRTPSessionCreate(inDomain);
			assertEquals("rtsp://edge.example.test:1935/vod/mp4:sample.mp4", inDomain.redirectURL);

			// with an empty ignore list every player is redirected
			handler.ignoreClientsList = "";
			// The module started after the list is emptied redirects the same way as before.
			ClientConnections ignoresNone = new ClientConnections();
			ignoresNone.onAppStart(null);
			Client anyPlayer = new Client(6, "192.0.2.1", "rtmp://lb:1935/vod", "");
			ignoresNone.onConnect(anyPlayer, null, null);
			assertEquals("rtmp://127.0.0.3:1935/vod", anyPlayer.redirectURL);
			RTPSession anySession = new RTPSession("r4", "192.0.2.1", "rtsp://lb:1935/vod/mp4:sample.mp4", "");
			ignoresNone.onRTPSessionCreate(anySession);
			assertEquals("rtsp://127.0.0.3:1935/vod/mp4:sample.mp4", anySession.redirectURL);

			HTTPStreamerSessionCupertino hls = new HTTPStreamerSessionCupertino("h1", "192.0.2.1", "/vod/a.mp4/playlist.m3u8", "");
			// An HLS session is rejected rather than redirected.
			module.onHTTPCupertinoStreamingSessionCreate(hls);
			assertTrue(hls.rejected);

			MediaStream stream = new MediaStream();
			module.onStreamCreate(stream);
			// Creating a stream adds one client listener, and destroying it removes that listener
			// again.
			assertEquals(1, stream.clientListeners.size());
			module.onStreamDestroy(stream);
			assertEquals(0, stream.clientListeners.size());
		} finally {
			// Runs in finally, so the balancer is shut down even if an assertion fails.
			start.onServerShutdownStart(Server.getInstance());
		}
	}
}
