/*
 * Starts one host with both roles, with the edge reporting to its own load balancer, and checks
 * that a server request names that edge.
 */
package com.lanteza.wms.plugin.loadbalancer.general;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.plugin.loadbalancer.TestHost;
import com.lanteza.wms.server.HostExample;

import org.junit.Test;

public class LoadBalancerServerTest {

	@Test
	public void startsBothRolesAndNamesTheEdge() throws Exception {
		int port = TestHost.freePort();
		HostExample host = TestHost.start(port, "loadBalancerServer", "true", "loadBalancerClient", "true",
				"loadBalancerServerURL", "http://127.0.0.1:" + port + "/loadbalancerclient", "loadBalancerExternalReference", "127.0.0.2:1935");
		try {
			// The only edge known to the load balancer is this host's own, so the reply body is
			// its reference, sent as text/html.
			String[] reply = TestHost.get("http://127.0.0.1:" + port + "/vod/sample.mp4?request=server");
			assertEquals("127.0.0.2:1935", reply[3]);
			assertEquals("text/html", reply[1]);
		} finally {
			host.stop();
		}
	}
}
