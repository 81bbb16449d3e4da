/*
 * Handles load-balancer HTTP requests: it picks a target server and answers with a SMIL document
 * pointing at it, a 302 redirect to a playlist.m3u8, Manifest or manifest.f4m URL on it, or, for
 * request=server, just that server's external reference. onHTTPRequest splits the request URL with
 * getLoadBalancedPath into application, subfolder and stream name, and takes a domain suffix from
 * the Host header with getLoadBalancedDomainName. These and the client IP feed the shared
 * PropertyHandler's server choice. The incoming query string is passed on after
 * removetriggerParameters strips the load balancer's own parameters, and each value placed in the
 * SMIL goes through escapeXml. A fault flag, set on errors and on the server-reference answer,
 * decides between a redirect and a written body.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.plugin.loadbalancer.general.LoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public class LoadBalancerPublicInterface extends HTTProvider2Base
{
	/**
	 * addHeader and addFooter open and close the smil root element; every SMIL or error document
	 * built in onHTTPRequest is bracketed by one call of each.
	 */
	public void addHeader(StringBuffer response) {
		response.append("<?xml version=\"1.0\"?>\n");
		response.append("<smil>\n");
	}
	public void addFooter(StringBuffer response) {
		response.append("</smil>\n");
	}
	/**
	 * Takes the host of a Host header, or of a URL's third "/"-separated part, from its first dot
	 * on: "lb.example.com:1935" gives ".example.com:1935". A null value or a host with no dot
	 * yields "".
	 */
	public String getLoadBalancedDomainName(String requestDomain){
		String loadBalancedDomainName = "";
		try{
		String[] removeDomainArray = requestDomain.split("/");
		String getDomain = removeDomainArray[removeDomainArray.length > 2 ? 2 : 0];
		int startIndex = getDomain.indexOf(".");
		try{
			loadBalancedDomainName = getDomain.substring(startIndex);
		}catch (Exception ex){
			loadBalancedDomainName = "";
		}
		}catch (Exception ex){
			loadBalancedDomainName = "";
		}
		return loadBalancedDomainName;
	}
	/**
	 * Splits a request path on '/' into application/instance, subfolder and stream name:
	 * /live/sub/stream gives ["", "live", "sub", "stream"], so the application is live/_definst_,
	 * subDir is sub and the name is stream. Five or more parts with no colon in the third make
	 * that part the instance, so /live/inst/sub/stream gives live/inst. Only slots 0 to 2 of the
	 * five are filled. A path with fewer than two parts is returned as split, which the caller
	 * reads as invalid content.
	 */
	public String[] getLoadBalancedPath(String fullpath) {
		String[] loadBalancedPath = new String[5];
		
		String[] streamlist = new String[0];
		try {
			streamlist = fullpath.split("/");
		} catch (Exception e) {
			streamlist[0] = fullpath;
		}
		
		String appName;
		String subDir = "";
		String fileName = null;
		
		if(streamlist.length < 2)
			return streamlist;

		int paramPos = 1;
		// For .../loadbalancer.smil the stream name is the part before that file name, not the
		// last element.
		if(fullpath.endsWith("/loadbalancer.smil"))
			paramPos = 2;

		fileName = streamlist[streamlist.length-paramPos];
		if(streamlist.length>4 && !streamlist[2].contains(":")){
			for(int i = 3; i<streamlist.length-paramPos; i++){
				subDir += streamlist[i] +	"/";	
			}
			appName = streamlist[1] + "/" + streamlist[2];
		}else{
			for(int i = 2; i<streamlist.length-paramPos; i++){
				subDir += streamlist[i] +	"/";	
			}
			appName = streamlist[1] + "/" + "_definst_";
		}
		
		// Drops the trailing '/' that the loop leaves.
		if(subDir.length() > 0)
			subDir=subDir.substring(0,subDir.length()-1);

		loadBalancedPath[0] = appName;
		loadBalancedPath[1] = subDir;
		loadBalancedPath[2] = transformFormatFile(subDir, fileName);

		return loadBalancedPath;
	}
	
	
	/**
	 * Adds a media prefix for known movie types: stream.mp4 gives mp4:stream.mp4, and STREAM.FLV
	 * gives FLV:STREAM.FLV because the prefix copies the extension as written. Names with a colon
	 * in the name or subfolder, names without a dot and any other extension come back unchanged.
	 * Only the text after the first dot is compared, so a.b.mp4 is left as it is.
	 */
	private String transformFormatFile (String subDir,String fileName){
		if(fileName.contains(":"))
			return fileName;
		try{
			if(subDir.split(":").length > 1)
					return fileName;
		}catch (Exception ex){
			return fileName;
		}
		try{
			String stream[] = fileName.split("\\.");
			if(stream.length == 1)
				return fileName;
			boolean movieType = false;
			String movieformat[] ={"flv", "mp4", "mov"};
			for(int i = 0; i<movieformat.length; i++){
				if(movieformat[i].equalsIgnoreCase(stream[1]))
					movieType = true;
			}
			if(movieType)
				return stream[1] + ":" + stream[0] + "." + stream[1];
			else
				return fileName;
				
		}catch (Exception ex){
				return "mp4:" + fileName + ".mp4";
		}
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written unless authentication passes; the null handler or logger check below
		// also returns without a body.
		if (doHTTPAuthentication(vhost, req, resp))
		{
			String clientURI;
			String serverURI = "";
	
			StringBuffer sb = new StringBuffer();
	
			PropertyHandler propertyHandler = LoadBalancerServer.getPropertyHandler();
			WMSLogger logger = LoadBalancerServer.getLogger();
			
			if(propertyHandler == null || logger == null)
					return;
			// Extra response headers configured on the server as one header string are copied onto
			// every answer.
			String httpUserHTTPHeaders = Server.getInstance().getProperties().getPropertyStr("httpUserHTTPHeaders", null);
			if (httpUserHTTPHeaders != null)
			{
				Map<String, String> headers = HTTPUtils.expandHTTPHeadersStr(httpUserHTTPHeaders);
				Set<String> keys = headers.keySet();
				for (String key : keys)
				{
					String value = headers.get(key);
					resp.setHeader(key, value);
				}
			}
			
			if(propertyHandler.debugHTTPInterface)
				logger.info("LoadBalancerPublicInterface.onHTTPRequest() Start");

			int fault = 0;
			String redirectLocation = "";
			
			String paramerterScheme = req.getParameter("scheme");
			String config_request = req.getParameter("request");
			String conf_Ip = req.getParameter("IP");
			String assets = req.getParameter("assets");
			String bitrates = req.getParameter("bitrates");
			
			clientURI = req.getRequestURL();
			String queryString = req.getQueryString();
			
			String ip = req.getRemoteAddr();
			
			// Missing parameters become empty strings and a missing scheme becomes rtmp, so later
			// comparisons never see null.
			if (config_request == null) config_request = "";
			if (paramerterScheme == null) paramerterScheme = "rtmp"; // default schemes to rtmp
			if (conf_Ip == null) conf_Ip = "";
			if (assets == null) assets = "";
			if (bitrates == null) bitrates = "";
			
			// A loadbalancer.smil request always gets the SMIL form, whatever scheme was asked
			// for.
			if (clientURI.endsWith("/loadbalancer.smil")){
				paramerterScheme = "rtmp";
			}
			if (propertyHandler.debugHTTPInterface){
				logger.info("LoadBalancerPublicInterface.onHTTPRequest() IP Address used was :" + ip);
				logger.info("LoadBalancerPublicInterface.onHTTPRequest() QueryString is      :" + queryString);
			}
			// For request=server, a non-empty IP parameter replaces the caller's address in the
			// server choice.
			if (config_request.equalsIgnoreCase("server") && conf_Ip.length()>0)
				ip = conf_Ip;
			// A trailing .xml is cut off, so /live/stream.xml names the stream stream.
			if (clientURI.endsWith(".xml")){
				clientURI = clientURI.substring(0,clientURI.length()-4);
			}	
			String[] loadBalancedPath = getLoadBalancedPath(clientURI);
			
			// Server-reference requests skip this check because they need no stream.
			if (loadBalancedPath.length<2 && !config_request.equalsIgnoreCase("server")) {
				addHeader(sb);
				sb.append("<ERROR>Invalid Content Requested</ERROR>\n");						
				logger.warn("LoadBalancerPublicInterface.onHTTPRequest() Invalid Content requested " + clientURI);
				addFooter(sb);
				fault = 1;
			}
			
			String appName = "";
			
			// A non-empty subfolder gets a '/' back so it can be joined straight before the stream
			// name, as in sub/stream.
			if (loadBalancedPath.length>2 && fault == 0) {
				if(loadBalancedPath[1].length() > 0 && fault == 0)
					loadBalancedPath[1] += "/";		
				appName = loadBalancedPath[0];
			}

			String loadBalancedDomainName = getLoadBalancedDomainName(req.getHeader("Host"));
			
			// The choice uses the configured usage order, the client IP, the application and the
			// Host domain suffix; null means no server is available.
			PropertyHandler.LBServerClient target = propertyHandler.getCorrectLBServerClient(propertyHandler.usageOrder, ip, appName, loadBalancedDomainName);
			
			if(propertyHandler.debugHTTPInterface) 
				if(target != null)
					logger.info("LoadBalancerPublicInterface.onHTTPRequest() found Client is " + target.serverID);
				else
					logger.info("LoadBalancerPublicInterface.onHTTPRequest() found no clients");
			
			// When the server state reads false, no target is used and the error document below is
			// sent.
			if(!propertyHandler.getServerState()){
				target = null;
				fault = 1;
			}
			// The server answer is the bare external reference; fault 1 stops the SMIL from being
			// built and selects text/html below.
			if(config_request.equalsIgnoreCase("server") && target != null){
				fault = 1;
				sb.append(target.externalReference);
			}
							
			// An invalid path has its error document already, and gets no second one.
			if (target == null && sb.length() == 0){
				addHeader(sb);
				sb.append("<ERROR>No Load Balanced servers available</ERROR>\n");
				logger.warn("LoadBalancerPublicInterface.onHTTPRequest() No Load Balancers found when requesting "+ clientURI);
				addFooter(sb);
				fault = 1;
			}else{
				// An empty scheme parameter is treated as rtmp.
				if (paramerterScheme.length()==0)
					paramerterScheme = "rtmp";
				
				if (fault == 0){
					String stringParams = "";
					if(queryString.length() == 0)
						stringParams = "";
					else
						stringParams = "?" + queryString;
					
					// strip the load balancer's own parameters before passing the query on
					stringParams = removetriggerParameters(stringParams,"assets");
					stringParams = removetriggerParameters(stringParams,"bitrates");
					stringParams = removetriggerParameters(stringParams,"scheme");
					stringParams = removetriggerParameters(stringParams,"request");
					
					// Removing a parameter can leave the next one's '&' in front:
					// ?assets=a&bitrates=1&token=x becomes &token=x, which is turned back into
					// ?token=x.
					if(stringParams.startsWith("&")){
						stringParams = "?" + stringParams.substring(1);
					}
					
					if(paramerterScheme.startsWith("rtmp")){
						
						addHeader(sb);
						sb.append("<head>\n");
						sb.append("<meta base=\"" + escapeXml(paramerterScheme + "://" + target.externalReference + "/" + loadBalancedPath[0]) + "\" />\n");
						sb.append("</head>\n");			
						sb.append("<body>\n");			
						sb.append("<switch>\n");
						// Each comma-separated asset is paired by position with a bitrate:
						// assets=a.mp4,b.mp4 and bitrates=800,1600 give two video entries, while
						// unequal counts leave the switch empty.
						if(assets.length() != 0){		
							String[] myassets = new String[0];
							try {
								myassets = assets.split(",");
							} catch (Exception e) {
								myassets[0] = assets;
							}
							String[] mybitrates = new String[0];
							try {
								mybitrates = bitrates.split(",");
							} catch (Exception e) {
								mybitrates[0] = bitrates;
							}
							
							if(myassets.length == mybitrates.length)
								for(int i = 0; i < myassets.length; i++){
									sb.append("<video src=\"" + escapeXml(loadBalancedPath[1] + myassets[i]));
									sb.append(escapeXml(stringParams));
									sb.append("\" system-bitrate=\"" + escapeXml(mybitrates[i]) + "\"/>\n");						
								}
						}else{
							sb.append("<video src=\"" + escapeXml(loadBalancedPath[1] + loadBalancedPath[2]));
							sb.append(escapeXml(stringParams));
							sb.append("\" />\n");		
						}
						sb.append("</switch>\n");			
						sb.append("</body>\n");				
						addFooter(sb);
					}
					if(paramerterScheme.equalsIgnoreCase("m3u8")){
						redirectLocation = "http://" + target.externalReference + "/" + loadBalancedPath[0] + "/" +  loadBalancedPath[1] + loadBalancedPath[2]  + "/playlist.m3u8";
					}							
					if(paramerterScheme.equalsIgnoreCase("Manifest")){
						redirectLocation = "http://" + target.externalReference + "/" + loadBalancedPath[0] + "/" + loadBalancedPath[1] + loadBalancedPath[2]+ "/Manifest";
					}
					if(paramerterScheme.equalsIgnoreCase("f4m")){
						redirectLocation = "http://" + target.externalReference + "/" + loadBalancedPath[0] + "/" + loadBalancedPath[1] + loadBalancedPath[2]+ "/manifest.f4m";
					}
					if (redirectLocation.length() >0){
						redirectLocation += stringParams;
					}
					
				}
			}
			try {
				// Only a redirect scheme with no fault gets a 302; the body is written in every
				// case, and it is empty for a redirect.
				if ((paramerterScheme.equalsIgnoreCase("m3u8") || paramerterScheme.equalsIgnoreCase("Manifest") || paramerterScheme.equalsIgnoreCase("f4m")) && fault == 0){
					resp.setResponseCode(302);
					resp.setHeader("Location", redirectLocation);					
				}else{
					if ((fault == 1 && config_request.equalsIgnoreCase("server")))
						resp.setHeader("Content-Type", "text/html");
					else
						// assume output is smil xml document
						resp.setHeader("Content-Type", "text/xml");

				}
				OutputStream out = resp.getOutputStream();
				// getBytes() encodes with the platform's default charset.
				out.write(sb.toString().getBytes());
			}catch (Exception e) {
				logger.error("LoadBalancerPublicInterface.onHTTPRequest() Error: ",e);
			}
			return;
		}
	}
	/**
	 * Escapes the five XML special characters; a null value becomes the text null through
	 * String.valueOf.
	 */
	private String escapeXml(String value) {
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	// removes the named parameter and its value from a query string; only a whole parameter name
	// after "?" or "&" matches
	public String removetriggerParameters(String stringParams, String paramerter){	
		// The '?' form is looked for first, and only the first match is removed.
		int found = stringParams.indexOf("?" + paramerter + "=");
		if(found < 0)
			found = stringParams.indexOf("&" + paramerter + "=");
		if(found >= 0){
			String myCaptured = stringParams.substring(0,found);
			// myOutput starts after the separator, so the name and value are dropped up to the
			// next '&', which myPick keeps: ?a=1&scheme=m3u8&b=2 becomes ?a=1&b=2. With no later
			// '&', everything from the parameter on is dropped.
			String myOutput = stringParams.substring(myCaptured.length() + 1, stringParams.length());			
			String myPick = "";
			if(myOutput.indexOf("&") > 0){
			myPick = myOutput.substring(myOutput.indexOf("&"));
			}
			
			stringParams = myCaptured + myPick; 		
		}
	return stringParams;
	}
	
}
