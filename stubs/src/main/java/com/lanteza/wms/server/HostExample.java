/*
 * Stand-in for the media server (host): an example that does the host's part so that the plug-in
 * starts for real. It loads a settings file into the server properties, makes the vhost
 * _defaultVHost_ with the applications of hostApplications (instance _definst_), serves the
 * plug-in's HTTP providers on hostPort, calls the plug-in's onServerInit, and onServerShutdownStart
 * on exit.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPExchange;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.plugin.loadbalancer.general.LoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.http.LoadBalancerPrivateInterface;
import com.lanteza.wms.plugin.loadbalancer.http.LoadBalancerPublicInterface;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.Properties;

public class HostExample
{
	private final HttpServer httpServer;
	private final LoadBalancerServer serverListener = new LoadBalancerServer();

	// Starts the host with the settings already in Server.getInstance().getProperties().
	public HostExample() throws IOException
	{
		Server server = Server.getInstance();
		WMSProperties properties = server.getProperties();
		IVHost vhost = VHostSingleton.getInstance("_defaultVHost_");
		for (String appName : properties.getPropertyStr("hostApplications", "vod").split(","))
			vhost.getApplication(appName.trim()).getAppInstance("_definst_");
		httpServer = HttpServer.create(new InetSocketAddress((int)properties.getPropertyLong("hostPort", 8086)), 0);
		serve("/loadbalancerclient", new LoadBalancerPrivateInterface(), vhost);
		serve("/", new LoadBalancerPublicInterface(), vhost);
		httpServer.start();
		serverListener.onServerInit(server);
	}

	private void serve(String path, HTTProvider2Base provider, IVHost vhost)
	{
		httpServer.createContext(path, exchange -> {
			HTTPExchange request = new HTTPExchange(exchange);
			provider.onHTTPRequest(vhost, request, request);
			request.send();
		});
	}

	public int getPort()
	{
		return httpServer.getAddress().getPort();
	}

	public void stop()
	{
		serverListener.onServerShutdownStart(Server.getInstance());
		httpServer.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %5$s%6$s%n");
		Properties settings = new Properties();
		try (Reader reader = new FileReader(args[0]))
		{
			settings.load(reader);
		}
		for (String name : settings.stringPropertyNames())
			Server.getInstance().getProperties().put(name, settings.getProperty(name).trim());
		HostExample host = new HostExample();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			host.stop();
			System.out.println("HostExample: stopped");
		}));
		System.out.println("HostExample: serving on port " + host.getPort() + ", Ctrl-C to stop");
	}
}
