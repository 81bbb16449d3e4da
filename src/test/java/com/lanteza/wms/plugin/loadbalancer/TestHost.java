package com.lanteza.wms.plugin.loadbalancer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;
import com.lanteza.wms.plugin.loadbalancer.general.URLHandler;
import com.lanteza.wms.plugin.loadbalancer.general.XMLParser;
import com.lanteza.wms.plugin.loadbalancer.monitors.BandwidthMonitor;
import com.lanteza.wms.plugin.loadbalancer.monitors.LoadBalanceBandwidthMonitorClient;
import com.lanteza.wms.server.HostExample;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Test helper: starts the stand-in host as the README does, makes edges as the start does, and
 * talks to them over local HTTP.
 */
public class TestHost {

	public static final String KEY = "test-key";
	public static final WMSLogger LOGGER = WMSLoggerFactory.getLogger(TestHost.class);
	private static final List<Logger> capturedLoggers = new CopyOnWriteArrayList<Logger>();

	/**
	 * The socket closes before returning so the host can bind the port; another process could take
	 * it in between.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// Starts the stand-in host on the port with the settings given as name, value, name, value...
	public static HostExample start(int port, String... settings) throws IOException {
		// The server's properties are one shared instance, cleared so no setting carries over from
		// an earlier test. The key goes in before the settings, so a setting can override it.
		WMSProperties properties = Server.getInstance().getProperties();
		properties.clear();
		properties.put("hostPort", Integer.toString(port));
		properties.put("loadBalancerEncryptionKey", KEY);
		// Settings must come in pairs; an odd count throws.
		for (int i = 0; i < settings.length; i += 2)
			properties.put(settings[i], settings[i + 1]);
		return new HostExample();
	}

	// The settings of an edge that reports to the load balancer on the port.
	public static PropertyHandler edge(int port, String reference, String key) {
		WMSProperties properties = new WMSProperties();
		properties.put("loadBalancerServerURL", "http://127.0.0.1:" + port + "/loadbalancerclient");
		properties.put("loadBalancerExternalReference", reference);
		properties.put("loadBalancerEncryptionKey", key);
		// Only reads the settings; nothing is registered until the monitor or
		// clientRegistrationLogic runs.
		return new PropertyHandler(properties, LOGGER);
	}

	// The edge's monitor as the start makes it, started with one second between passes.
	public static LoadBalanceBandwidthMonitorClient startMonitor(PropertyHandler edge) {
		LoadBalanceBandwidthMonitorClient monitor = new LoadBalanceBandwidthMonitorClient(new BandwidthMonitor(edge, LOGGER), new XMLParser(), new URLHandler(edge, LOGGER), edge, LOGGER);
		monitor.setSleepTime(1);
		monitor.start();
		return monitor;
	}

	// The application's _definst_ instance on the default vhost, emptied.
	public static IApplicationInstance emptyInstance(String appName) {
		// These collections are shared across tests, so they are cleared to count only the
		// sessions a test adds.
		IApplicationInstance appInstance = VHostSingleton.getInstance("_defaultVHost_").getApplication(appName).getAppInstance("_definst_");
		appInstance.getClients().clear();
		appInstance.getHTTPStreamerSessions().clear();
		appInstance.getRTPSessions().clear();
		return appInstance;
	}

	// { response code, Content-Type, Location, body } of a GET that follows no redirect.
	public static String[] get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Without this the 302 would be followed, and its code and Location would never be seen.
		connection.setInstanceFollowRedirects(false);
		String body;
		// Error statuses throw here, so only successful and redirect replies are returned.
		try (InputStream in = connection.getInputStream()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return new String[] { Integer.toString(connection.getResponseCode()), connection.getContentType(), connection.getHeaderField("Location"), body };
	}

	// The messages logged from now on under the logger's name.
	public static List<String> captureLog(String name) {
		List<String> messages = new CopyOnWriteArrayList<String>();
		Logger logger = Logger.getLogger(name);
		// Kept in a static list because java.util.logging holds loggers weakly; otherwise the
		// logger and its handler could be collected.
		capturedLoggers.add(logger);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		return messages;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits at most 100 × 100 ms = 10 s and returns quietly, so callers must assert the
		// condition afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
	}
}
