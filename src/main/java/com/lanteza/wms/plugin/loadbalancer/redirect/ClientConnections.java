package com.lanteza.wms.plugin.loadbalancer.redirect;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.plugin.loadbalancer.general.LoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify2;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;

// Module to redirect client connections to a load balanced server
public class ClientConnections extends ModuleBase {
	
	// flash version text of clients that are not redirected
	private String clientTransparent = "";
	
	private PropertyHandler properties = null;
	
	/**
	 * Redirects RTMP and RTSP connections to the load balancing client chosen by properties; the
	 * logger is taken from the HTTPServerVersion class.
	 */
	private WMSLogger logger = WMSLoggerFactory.getLogger(HTTPServerVersion.class);

	// onAppStart
	public void onAppStart(IApplicationInstance appInstance) {
	    // The shared handler must already exist when the application starts; every later callback
	    // reads settings from it.
	    properties = LoadBalancerServer.getPropertyHandler();
		clientTransparent = properties.ignoreClientsList;
	}

	// onAppStop
	public void onAppStop(IApplicationInstance appInstance) {
		properties = null;
		logger = null;
		clientTransparent = "";
	}
	
	// onHTTPCupertinoStreamingSessionCreate
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession) {
		// Every Cupertino HTTP session is rejected by this module.
		httpSession.rejectSession();
	}

	// onRTPSessionCreate
	public void onRTPSessionCreate(RTPSession session) {
		// Make sure not the liveRepeater that is passing through
        if (session.getProperties().getPropertyDouble("connectliveRepeaterCapabilities", 0.0) == 1.0
        		&& session.getProperties().getPropertyStr("connectpageUrl") == null
        		&& session.getProperties().getPropertyStr("connectflashVer").equals("WIN 10,0,12,36")
        		&& session.getProperties().getPropertyStr("connectswfUrl").equals("WowzaProLiveRepeater")) {
			// Excluded, do nothing, do not assign a new server
		} else if (clientTransparent.length() > 0 && session.getProperties().getPropertyStr("connectflashVer", "").contains(clientTransparent)) {
			// Excluded, do nothing, do not assign a new server
			logger.info("No redirection, found a match with '" + clientTransparent + "'");
			logger.info("LbServerClient was '" + session.getProperties().getPropertyStr("connectflashVer") + "'");
		} else {
			if (!properties.getServerState()) {
				logger.info("Load Balancer Not Running (server), connection refused.");
				logger.info("This module should only be entered on the load balancer, not the clients.");
				session.rejectSession();
				session.shutdown();
				return;
			}
			if (properties.usageOrder.length() == 0) {
				logger.info("No decision can be made as usage order not set.");
				logger.info("No redirection performed.");
				return;
			}
			String serverStartReference = "";
			// Removing the scheme leaves "host/app/.../file", so index 1 of the split is the
			// application.
			String completePath = session.getUri().replace("rtsp://", "");
			String[] splitPath = getLoadBalancedPath(completePath);
			if (splitPath.length > 0) {
				serverStartReference = splitPath[0];
			}
			// get the determined server
			PropertyHandler.LBServerClient relativeServer = properties.getCorrectLBServerClient(properties.usageOrder, session.getIp(), serverStartReference, getLoadBalancedDomainName(session.getUri()));
			if (relativeServer == null) {
				logger.info("No load balancing clients connected, no redirection");
				session.shutdown();
				session.rejectSession();
			} else {
				// RTSP//rtsp://172.16.1.55:1936/livemodule222/livemodule222 ORIGINAL
				// RTSP//rtsp://172.16.1.55/livemodule222/mp4:livemodule222
				String streamPath = "rtsp://" + (relativeServer.externalReference + "/" + splitPath[0] + "/" + splitPath[1] + "/" + splitPath[2]).replace("//", "/");
				String queryString = "".equals(session.getQueryStr()) ? "" : "?" + session.getQueryStr();  
				String redirectURL = streamPath + queryString;
				try {
					// Uses a 301 status and shuts the session down only after a successful
					// redirect.
					session.redirectSession(redirectURL, 301);
					session.shutdown();
				} catch (Exception e) {
					logger.info("loadbalanceGeoUsage Exception: " + e.toString());
				}
			}
		}		
	}

	// onConnect
	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
    	// Make sure not the liveRepeater that is passing through
        if (client.getProperties().getPropertyDouble("connectliveRepeaterCapabilities", 0.0) == 1.0
        		&& client.getProperties().getPropertyStr("connectpageUrl") == null
        		&& client.getProperties().getPropertyStr("connectflashVer").equals("WIN 10,0,12,36")
        		&& client.getProperties().getPropertyStr("connectswfUrl").equals("WowzaProLiveRepeater")) {
			// Excluded, do nothing, do not assign a new server
		} else if (clientTransparent.length() > 0 && client.getProperties().getPropertyStr("connectflashVer", "").contains(clientTransparent)) {
			// Excluded, do nothing, do not assign a new server
			logger.info("No redirection, found a match with '" + clientTransparent + "'");
			logger.info("LbServerClient was '" + client.getProperties().getPropertyStr("connectflashVer") + "'");
		} else {
			if (!properties.getServerState()) {
				logger.info("Load Balancer Not Running (server), connection refused.");
				logger.info("This module should only be entered on the load balancer, not the clients.");
				client.rejectConnection();
				client.shutdownClient();
				return;
			}
			if (properties.usageOrder.length() == 0) {
				logger.info("No decision can be made as usage order not set.");
				logger.info("No redirection performed.");
				return;
			}
			String serverStartReference = "";
			String originalUrl = client.getUri();
			String splitToken = "/";
			String urlProtocol = "rtmp";
			// Defaults to rtmp; an rtmpe or rtmps prefix keeps its own scheme in the redirect URL.
			if (originalUrl.startsWith("rtmpe://")) {
				urlProtocol = "rtmpe";
			}
			if (originalUrl.startsWith("rtmps://")) {
				urlProtocol = "rtmps";
			}
			String completePath = originalUrl.replace(urlProtocol + "://", "");
			String[] splitPath = getLoadBalancedPath(completePath);
			if (splitPath.length > 0) {
				serverStartReference = splitPath[0];
			}
			// A slash is appended so the middle path and the file join correctly; when the middle
			// path is empty this produces "//", which the replace below folds to one slash.
			splitPath[1] = splitPath[1] + splitToken;
			// get the determined server
			PropertyHandler.LBServerClient relativeServer = properties.getCorrectLBServerClient(properties.usageOrder, client.getIp(), serverStartReference, getLoadBalancedDomainName(client.getUri()));
			if (relativeServer == null) {
				logger.info("No load balancing clients connected, no redirection");
				client.shutdownClient();
				client.rejectConnection();
			} else {
				// The application [0] leads unless it is the path's only part, which [2] already
				// holds; the replace folds the double slash that an empty middle path leaves.
				String streamPath = (relativeServer.externalReference + splitToken + (completePath.split(splitToken).length > 2 ? splitPath[0] + splitToken : "") + splitPath[1] + splitPath[2]).replace("//", splitToken);
	    		String redirectServerLocationURL = urlProtocol + "://" + streamPath;
				// Redirect to fetched server with the original query string
				if (properties.debugServerDecision) {
					logger.info("Query string is '" + client.getQueryStr() + "'");
				}
				// An empty query string adds nothing; otherwise it is appended after "?".
				String queryString = "".equals(client.getQueryStr()) ? "" : "?" + client.getQueryStr();  
	    		String redirectURL = redirectServerLocationURL + queryString;
				try {
					if (properties.debugServerDecision) {
						logger.info("Final is '" + redirectURL + "'");
					}
					client.redirectConnection(redirectURL);
				} catch (Exception e) {
					logger.info("loadbalanceGeoUsage Exception: " + e.toString());
				}
			}
		}
	}
	
	// onConnectAccept
	public void onConnectAccept(IClient client) {		
	}

	// onConnectReject
	public void onConnectReject(IClient client) {
	}
	
	// onDisconnect
	public void onDisconnect(IClient client) {
	}
	
	// Function to return the part of the uri's host starting at its first dot, or "" if the host has none.
	public String getLoadBalancedDomainName(String requestedPath) {
		String domainName = "";
		try {
			String [] splitPath = requestedPath.split("/");
			domainName = splitPath[2];
		} catch (Exception e) {
			return "";
		}
		// get index of first dot
		int index = domainName.indexOf(".");
		try {
			// A host with no dot falls to "".
			domainName = domainName.substring(index);
		} catch (Exception e) {
			domainName = "";
		}
		return domainName;
	}
	
	// Function to return a array of the application, middle path and file specified in the uri. User to return the load balanced path.
	// Return [0] = second path part, [1] = parts between the second and the last, [2] = last part
	public String[] getLoadBalancedPath(String requestedPath) {
		String[] returnList = new String[5];
		String [] splitPath = new String [0];
		try {
			splitPath = requestedPath.split("/");
		} catch (Exception e) {
			splitPath[0] = requestedPath;
		}
		// 172.16.1.1/vod/mp4:dizzy.mp4
		// Len = 3
		String middlePath = "";
		// If fewer than two parts, return the split path as supplied.
		if (splitPath.length < 2) {
			// A path with fewer than two parts returns an array shorter than three, so callers
			// indexing [1] or [2] will fail on it.
			return splitPath;
		}
		// get the last item
		String last = splitPath[splitPath.length - 1];
		// Starts at index 2, skipping the host at 0 and the application at 1, and stops before the
		// last part.
		for (int i = 2; i < splitPath.length - 1; i++) {
			middlePath = middlePath + splitPath[i] + "/";
		}
		// remove the trailing slash
		if (middlePath.length() > 0) {
			middlePath = middlePath.substring(0, middlePath.length() - 1);
		}
		// set the token parts of the return properties
		returnList[0] = splitPath[1];
		returnList[1] = middlePath;
		returnList[2] = transformFormatFile(last);
		return returnList;
	}
	
	class StreamListener implements IMediaStreamActionNotify3 {
		public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket) {}
		public void onPauseRaw(IMediaStream stream, boolean isPause, double location) {}
		public void onPause(IMediaStream stream, boolean isPause, double location) {}
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {}
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {}
		public void onSeek(IMediaStream stream, double location) {}
		public void onStop(IMediaStream stream) {}
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {}
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo) {}
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo videoCodecInfo) {}
	}
	
	/**
	 * The listener is kept in the stream properties so onStreamDestroy can find and remove the
	 * same instance.
	 */
	public void onStreamCreate(IMediaStream stream) {
		StreamListener streamListener = new StreamListener();
		WMSProperties props = stream.getProperties();
		synchronized (props) {
			props.put("streamActionNotifier", streamListener);
		}
		stream.addClientListener(streamListener);
	}

	public void onStreamDestroy(IMediaStream stream) {
		IMediaStreamActionNotify2 streamListener = null;
		synchronized (stream.getProperties()) {
			streamListener = (IMediaStreamActionNotify2)stream.getProperties().get("streamActionNotifier");
		}
		if (streamListener != null) {
			stream.removeClientListener(streamListener);
		}
	}
	
	private String transformFormatFile(String incomingRecord) {
		// keeps only the first two dot separated parts, flv names are returned unchanged
		if (incomingRecord.endsWith("flv")) {
			return incomingRecord;
		}
		try {
			String [] processedFile = incomingRecord.split("\\.");
			return processedFile[0] + "." + processedFile[1];
		} catch (Exception e) {
			// IGNORED, returning the original name
			return incomingRecord;
		}
	}	
}
