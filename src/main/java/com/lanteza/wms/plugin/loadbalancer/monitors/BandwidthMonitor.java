/*
 * Estimates outgoing bandwidth for one application instance by summing per-session bit rates over
 * its RTMP clients, HTTP streaming sessions and RTP sessions. Each rate comes from the growth of a
 * session's outgoing byte counter since a stored baseline, kept in the shared PropertyHandler
 * under the session id plus a protocol suffix. Calls must repeat, because the first sample a
 * session gets only records that baseline. The three loops apply the same steps, and an exception
 * in one session is swallowed so the rest are still counted.
 */
package com.lanteza.wms.plugin.loadbalancer.monitors;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.plugin.loadbalancer.general.PropertyHandler;
import com.lanteza.wms.rtp.model.RTPSession;

import java.util.Iterator;

public class BandwidthMonitor
{
	private PropertyHandler properties = null;
	private WMSLogger logger = null;

	public BandwidthMonitor(PropertyHandler properties, WMSLogger logger)
	{
		this.properties = properties;
		this.logger = logger;
	}

	/**
	 * Returns the summed rate in kilobits per second, a ':', and the number of sessions counted,
	 * e.g. 1000.0:1; sessions skipped by the loopback or grace checks add to neither part. log
	 * turns on per-session logging.
	 */
	public String bandwidthRate(String appName, IApplicationInstance appInstance, boolean log)
	{

		double messageOutRate = 0;
		int clientCount = 0;

		// get RTMP client totals
		for (Iterator<IClient> coniter = appInstance.getClients().iterator(); coniter.hasNext();)
		{
			try
			{
				IClient client = coniter.next();
				if(client != null)
				{

					if(!properties.countSourceStreams && client.getIp().equalsIgnoreCase("127.0.0.1"))
						continue;

					IOPerformanceCounter mediaCounter = client.getMediaIOPerformanceCounter();

					double timeRunning = client.getTimeRunningSeconds();
					int timeToWait = 10;

					// skip clients running for less than the grace period
					if(timeRunning < timeToWait)
						continue;

					// Keys are per session and protocol, e.g. 42_RTMP:time and 42_RTMP:bytes, so
					// RTMP, HTTP and RTP sessions sharing an id keep separate samples.
					String vkey = client.getClientId()+"_RTMP";
					String tkey = vkey + ":time";
					String bkey = vkey + ":bytes";
					double lastTime = 0;
					long lastBytes = 0;
					long messagesOutBytes = 0;
					double bytesRate = 0;

					messagesOutBytes = mediaCounter.getMessagesOutBytes();

					// A negative counter value is clamped to 0.
					if(messagesOutBytes < 0)
						messagesOutBytes = 0;

					if (log)
						logInfo("bandwidthRate() Checking Bitrate grace timer is '"+timeToWait+"' for client '"+client.getClientId()+"'");

					// After the grace check above, this holds only at exactly 10 seconds, where it
					// just logs.
					if(timeRunning <= timeToWait){
						if (log)
							logInfo("bandwidthRate() LbServerClient '"+client.getClientId()+"' running time is '"+timeRunning+"' lower than '"+timeToWait+"'");
						bytesRate = 0;
					}

					// A stored time of 0 is taken as no baseline yet: the current time and bytes
					// are stored, and the session counts with rate 0.
					if(properties.getPropertyValue(tkey)==0 && timeRunning >= timeToWait){
						properties.updatePropertyValue(tkey, timeRunning);
						properties.updatePropertyValueLong(bkey, messagesOutBytes);
						if (log){
							logInfo("bandwidthRate() Updating client properties bytes '"+messagesOutBytes+"' at time '"+timeRunning+"'");
							logInfo("bandwidthRate() Running time is higher than grace period");
						}
						bytesRate = 0;
					}else{
						// work out the byte and time difference since the stored sample
						lastBytes = messagesOutBytes - properties.getPropertyValueLong(bkey);
						lastTime = timeRunning - properties.getPropertyValue(tkey);

						// A negative difference, as when the counter or running time has gone
						// back, stores a new baseline and sets both differences to 1, giving 1 / 1
						// * 8 / 1000 = 0.008.
						if(lastTime < 0 || lastBytes < 0){
							//set new time
							messagesOutBytes = mediaCounter.getMessagesOutBytes();
							timeRunning = client.getTimeRunningSeconds();
							properties.updatePropertyValue(tkey, timeRunning);
							properties.updatePropertyValueLong(bkey, messagesOutBytes);
							lastBytes = 1;
							lastTime = 1;
						}
						
						// Bytes per second times 8, over 1000, gives kilobits per second:
						// 1,250,000 bytes over 10 seconds is 125,000 * 8 / 1000 = 1000. The
						// baseline is not moved after a normal sample, so this is the average
						// since the baseline, not since the last call.
						bytesRate = (lastBytes / lastTime) * 8 / 1000;
						if (log)
							logInfo("bandwidthRate() Client bandwidth rate avg '"+bytesRate+"' based on time '"+lastTime+"' and bytes '"+lastBytes+"'");
					}
					messageOutRate += bytesRate;
					clientCount++;
				}
			}
				catch (Exception e)
			{
			}
		}

		// get HTTP streaming session totals
		for (Iterator<IHTTPStreamerSession> httpiter = appInstance.getHTTPStreamerSessions().iterator(); httpiter.hasNext();)
		{
			try
			{
				IHTTPStreamerSession httpSession = httpiter.next();
				if(httpSession != null){

					// Same steps as the RTMP loop, keyed with _HTTP, with the loopback check on
					// the session's IP address.
					if(!properties.countSourceStreams && httpSession.getIpAddress().equalsIgnoreCase("127.0.0.1"))
						continue;

					IOPerformanceCounter httpCounter = httpSession.getIOPerformanceCounter();
					double timeRunning = httpSession.getTimeRunningSeconds();
					int timeToWait = 10;

					// skip sessions running for less than the grace period
					if(timeRunning < timeToWait)
						continue;

					String vkey = httpSession.getSessionId()+"_HTTP";
					String tkey = vkey + ":time";
					String bkey = vkey + ":bytes";
					double lastTime = 0;
					long lastBytes = 0;
					long messagesOutBytes = 0;
					double bytesRate = 0;

					messagesOutBytes = httpCounter.getMessagesOutBytes();

					if(messagesOutBytes < 0)
						messagesOutBytes = 0;

					if (log)
						logInfo("bandwidthRate() Checking Bitrate grace timer is '"+timeToWait+"' for client '"+httpSession.getSessionId()+"'");

					if(timeRunning <= timeToWait){
						if (log)
							logInfo("bandwidthRate() LbServerClient '"+httpSession.getSessionId()+"' running time is '"+timeRunning+"' lower than '"+timeToWait+"'");
						bytesRate = 0;
					}

					if(properties.getPropertyValue(tkey)==0 && timeRunning >= timeToWait){
						properties.updatePropertyValue(tkey, timeRunning);
						properties.updatePropertyValueLong(bkey, messagesOutBytes);
						if (log){
							logInfo("bandwidthRate() Updating client properties bytes '"+messagesOutBytes+"' at time '"+timeRunning+"'");
							logInfo("bandwidthRate() Running time is higher than grace period");
						}
						bytesRate = 0;
					}else{
						// work out the byte and time difference since the stored sample
						lastBytes = messagesOutBytes - properties.getPropertyValueLong(bkey);
						lastTime = timeRunning - properties.getPropertyValue(tkey);

						if(lastTime < 0 || lastBytes < 0){
							//set new time
							messagesOutBytes = httpCounter.getMessagesOutBytes();
							timeRunning = httpSession.getTimeRunningSeconds();

							properties.updatePropertyValue(tkey, timeRunning);
							properties.updatePropertyValueLong(bkey, messagesOutBytes);
							lastBytes = 1;
							lastTime = 1;
						}

						bytesRate = (lastBytes / lastTime) * 8 / 1000;
						if (log)
							logInfo("bandwidthRate() Client bandwidth rate avg '"+bytesRate+"' based on time '"+lastTime+"' and bytes '"+lastBytes+"'");

					}
					messageOutRate += bytesRate;
					clientCount++;
				}
			}
			catch (Exception e)
			{
			}
		}

		// get RTP Stream Totals
		for (Iterator<RTPSession> rtpiter = appInstance.getRTPSessions().iterator(); rtpiter.hasNext();)
		{
			try
			{
				RTPSession rtpSession = rtpiter.next();
				if(rtpSession != null){

					if(!properties.countSourceStreams && rtpSession.getIp().equalsIgnoreCase("127.0.0.1"))
						continue;

					IOPerformanceCounter rtpCounter = rtpSession.getIOPerformanceCounter();
					double timeRunning = rtpSession.getTimeRunningSeconds();
					int timeToWait = 10;

					// skip sessions running for less than the grace period
					if(timeRunning < timeToWait)
						continue;

					// RTP sessions use _RTP keys, so their samples stay apart from the other two
					// protocols.
					String vkey = rtpSession.getSessionId()+"_RTP";
					String tkey = vkey + ":time";
					String bkey = vkey + ":bytes";
					double lastTime = 0;
					long lastBytes = 0;
					long messagesOutBytes = 0;
					double bytesRate = 0;

					messagesOutBytes = rtpCounter.getMessagesOutBytes();

					if(messagesOutBytes < 0)
						messagesOutBytes = 0;

					if (log)
						logInfo("bandwidthRate() Checking Bitrate grace timer is '"+timeToWait+"' for client '"+rtpSession.getSessionId()+"'");

					if(timeRunning <= timeToWait){
						if (log)
							logInfo("bandwidthRate() LbServerClient '"+rtpSession.getSessionId()+"' running time is '"+timeRunning+"' lower than '"+timeToWait+"'");
						bytesRate = 0;
					}

					if(properties.getPropertyValue(tkey)==0 && timeRunning >= timeToWait){
						properties.updatePropertyValue(tkey, timeRunning);
						properties.updatePropertyValueLong(bkey, messagesOutBytes);
						if (log){
							logInfo("bandwidthRate() Updating client properties bytes '"+messagesOutBytes+"' at time '"+timeRunning+"'");
							logInfo("bandwidthRate() Running time is higher than grace period");
						}
						bytesRate = 0;
					}else{
						// work out the byte and time difference since the stored sample
						lastBytes = messagesOutBytes - properties.getPropertyValueLong(bkey);
						lastTime = timeRunning - properties.getPropertyValue(tkey);

						if(lastTime < 0 || lastBytes < 0){
							//set new time
							messagesOutBytes = rtpCounter.getMessagesOutBytes();
							timeRunning = rtpSession.getTimeRunningSeconds();

							properties.updatePropertyValue(tkey, timeRunning);
							properties.updatePropertyValueLong(bkey, messagesOutBytes);
							lastBytes = 1;
							lastTime = 1;
						}

						bytesRate = (lastBytes / lastTime) * 8 / 1000;
						if (log)
							logInfo("bandwidthRate() Client bandwidth rate avg '"+bytesRate+"' based on time '"+lastTime+"' and bytes '"+lastBytes+"'");
					}
					messageOutRate += bytesRate;
					clientCount++;
				}
			}catch (Exception e)
			{
			}
		}



		// Double.toString writes values of 10^7 or more in E notation, which the reader of this
		// string must accept.
		return Double.toString(messageOutRate) + ":" + Integer.toString(clientCount);

	}

	private void logInfo(String msg)
	{
		// Each line of a multi-line message is logged on its own with the prefix; split reads the
		// separator as a regular expression.
		String[] msgArray = msg.split(System.getProperty("line.separator"));
		for (String line : msgArray){
			logger.info("LB BandwidthMonitor: " + line);
		}
	}


}
