package com.lanteza.wms.plugin.loadbalancer.http;

import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.plugin.loadbalancer.general.LoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;

/**
 * The load balancer's client interface: edges register here and report their load. The reply's
 * Confirm is OK, REREGISTER for an update from an edge it does not know, or STOP when the load
 * balancer is not running or the key does not match.
 */
public class LoadBalancerPrivateInterface extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails nothing is written here.
		if (doHTTPAuthentication(vhost, req, resp))
		{
			PropertyHandler propertyHandler = LoadBalancerServer.getPropertyHandler();
			WMSLogger logger = LoadBalancerServer.getLogger();
			// Until the load balancer has its properties and logger, requests get no body at all.
			if (propertyHandler == null || logger == null)
				return;
			// String.valueOf turns a missing parameter into "null", so a request without an action
			// counts as an update.
			String action = String.valueOf(req.getParameter("action"));
			String serverID = String.valueOf(req.getParameter("serverID"));
			String hash = MD5DigestUtils.generateHash(propertyHandler.encryptionKey + serverID);
			String confirm = "OK";
			// The key is checked before any action; a stopped load balancer answers STOP to every
			// edge.
			if (!propertyHandler.getServerState() || !hash.equals(req.getParameter("key"))) {
				confirm = "STOP";
			} else if (action.equals("Register")) {
				propertyHandler.registerClient(serverID, String.valueOf(req.getParameter("externalReference")),
						(int) readLoad(req, "connections", 0), readLoad(req, "bandwidth", 0));
				logger.info("LoadBalancerPrivateInterface.onHTTPRequest: LbServerClient Registered '" + hash + "'");
			} else {
				PropertyHandler.LBServerClient client = propertyHandler.getClient(serverID);
				if (client == null) {
					confirm = "REREGISTER";
				} else {
					// A load that is left out keeps the last reported value; the timer is
					// refreshed on every accepted update.
					client.connections = (int) readLoad(req, "connections", client.connections);
					client.bandwidth = readLoad(req, "bandwidth", client.bandwidth);
					client.timer = System.currentTimeMillis() / 1000;
				}
			}
			if (propertyHandler.debugHTTPInterface)
				logger.info("LoadBalancerPrivateInterface.onHTTPRequest: " + action + " from '" + hash + "' answered " + confirm);
			try {
				resp.setHeader("Content-Type", "text/xml");
				OutputStream out = resp.getOutputStream();
				// The reply is plain ASCII, so the default charset encodes it the same on any
				// platform.
				out.write(("<?xml version=\"1.0\"?>\n<LoadBalancer Confirm=\"" + confirm + "\"/>\n").getBytes());
			} catch (Exception e) {
				logger.error("LoadBalancerPrivateInterface.onHTTPRequest() Error: ", e);
			}
		}
	}

	// The load given in the request, or the current value when none or no number is given.
	private double readLoad(IHTTPRequest req, String name, double current)
	{
		try {
			// A missing parameter throws a NullPointerException, which is caught like a bad
			// number.
			return Double.parseDouble(req.getParameter(name));
		} catch (Exception e) {
			return current;
		}
	}
}
