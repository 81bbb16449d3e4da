/*
 * Periodically sends an encrypted status message over UDP to every load balancer target listed in
 * a text file. Each run() holds the shared lock while it checks whether the target file has
 * changed by comparing its modification time and length. When it has, run() rebuilds the target
 * map through unvisit, parseEdgeList and clearUnvisited, then calls sendMessage. sendMessage
 * builds one body from the start string, monitor stats, status and redirect, encrypts it for each
 * target with a fresh random seed and that target's key, and splits it into datagrams, each
 * carrying a fixed header. init must be called first so the random source and server GUID exist.
 */
package com.lanteza.wms.plugin.loadbalancer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class LoadBalancerSender implements Runnable
{
	/**
	 * Bytes of fixed header ahead of each packet's payload; LoadBalancerServer subtracts the same
	 * count from every part when reassembling, so both sides must agree on it.
	 */
	public static final int MESSAGE_HEADERSIZE = 34;

	private File targetFile = null;
	/**
	 * -1 means the file has never been loaded, which forces the first run to reload.
	 */
	private long targetFileLastModified = -1;
	private long targetFileLength = -1;
	private boolean targetReadTwice = false;

	/**
	 * Targets keyed by "host:port" as written in the file; the map is only touched while holding
	 * lock.
	 */
	private Map<String, LBTarget> targets = new HashMap<String, LBTarget>();

	private Object lock = new Object();

	private int status = LoadBalancerServer.STATUS_UNKNOWN;
	private DatagramSocket udpSocket = null;
	/**
	 * Largest datagram including the header, so each packet carries at most maxPacketSize - 34
	 * body bytes, 4062 at the default.
	 */
	private int maxPacketSize = 4096;

	private WMSProperties properties = new WMSProperties();
	private Random rnd = null;
	private UUID guid = null;

	private ILoadBalancerMonitor loadBalancerMonitor = null;
	
	private String redirectAddress = null;
	
	/**
	 * Keeps a missing target file from being logged on every run; it is cleared once the file is
	 * seen again.
	 */
	private boolean reportedMissingTargetFile = false;
	
	public LoadBalancerSender()
	{
		super();
	}
	
	/**
	 * Must run before sendMessage, which uses rnd for seeds and both halves of guid in every
	 * packet header. A "maxPacketSize" property overrides the default.
	 */
	public void init()
	{
		maxPacketSize = properties.getPropertyInt("maxPacketSize", maxPacketSize);
		
		rnd = new Random(System.currentTimeMillis());
		guid = UUID.fromString(Server.getInstance().getGUID());
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Lazily creates the shared socket; if the constructor throws, null is returned and
	 * sendMessage skips this round.
	 */
	private DatagramSocket getSocket()
	{
		synchronized (lock)
		{
			if (udpSocket == null)
			{
				try
				{
					// A null address gives an unbound socket so that options can be set first; the
					// first send then binds it to an ephemeral port.
					udpSocket = new DatagramSocket(null);
					udpSocket.setTrafficClass(0);
					udpSocket.setReceiveBufferSize(16 * 1024);
					udpSocket.setReuseAddress(true);
					udpSocket.setSoTimeout(0);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerSender.class);
					logger.info("LoadBalancerEdge.getSocket: " + e.toString());
				}
			}
			return udpSocket;
		}
	}

	/**
	 * Nulling the field after closing lets the next getSocket create a fresh socket.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if (udpSocket != null)
			{
				try
				{
					udpSocket.close();
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerSender.class);
					logger.info("LoadBalancerEdge.shutdown: " + e.toString());
				}
			}
			udpSocket = null;
		}
	}

	/**
	 * First half of a mark-and-sweep: every target starts unmarked, so parseEdgeList can mark
	 * those still listed.
	 */
	private void unvisit()
	{
		synchronized (lock)
		{
			Iterator<LBTarget> valIter = targets.values().iterator();
			while (valIter.hasNext())
			{
				LBTarget target = valIter.next();
				target.visited = false;
			}
		}
	}

	/**
	 * Removes targets whose line was not seen in the latest parse, while survivors keep their
	 * msgSeq and counters.
	 */
	private void clearUnvisited()
	{
		synchronized (lock)
		{
			List<String> remove = new ArrayList<String>();
			Set<String> keys = targets.keySet();
			Iterator<String> keyIter = keys.iterator();
			while (keyIter.hasNext())
			{
				String targetId = keyIter.next();
				LBTarget target = targets.get(targetId);
				if (!target.visited)
				{
					remove.add(targetId);
				}
				target.visited = false;
			}
			
			// Removal is deferred to this second loop because removing from the map while
			// iterating its key set would break the iterator.
			for(String targetId: remove)
			{
				targets.remove(targetId);
			}
		}
	}

	public File getTargetFile()
	{
		synchronized (lock)
		{
			return targetFile;
		}
	}

	public void setTargetFile(File targetFile)
	{
		synchronized (lock)
		{
			this.targetFile = targetFile;
		}
	}

	public void parseEdgeList()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerSender.class);
		logger.info("LoadBalancerEdge.parseEdgeList: " + targetFile);
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(targetFile));
			String lineStr;
			while ((lineStr = reader.readLine()) != null)
			{
				String trimStr = lineStr.trim();
				if (trimStr.startsWith("#") || trimStr.length() == 0)
				{
					continue;
				}

				// A key that contains a comma produces more than three fields, so the line is
				// rejected.
				String fields[] = trimStr.split(",");
				if (fields.length != 3)
				{
					logger.warn("LoadBalancerEdge.parseEdgeList[" + targetFile + "]: Invalid line: " + trimStr);
					continue;
				}

				String host = fields[0].trim();
				String port = fields[1].trim();
				String key = fields[2].trim();
				int portNo = -1;
				try
				{
					portNo = Integer.parseInt(port);
				}
				catch (Exception e)
				{
					logger.warn("LoadBalancerEdge.parseEdgeList[" + targetFile + "]: Invalid port number: " + trimStr);
					continue;
				}

				// The id uses the trimmed port text, so "01934" and "1934" give different targets.
				String targetId = host + ":" + port;

				LBTarget target = targets.get(targetId);
				if (target == null)
				{
					target = new LBTarget(targetId, host, portNo, key);
					targets.put(targetId, target);
				}
				target.key = key;
				target.visited = true;

				logger.info("LoadBalancerEdge.parseEdgeList: target:" + targetId);
			}
			reader.close();
		}
		catch (Exception e)
		{
			logger.error("LoadBalancerEdge.parseEdgeList[" + targetFile + "]: " + e.toString());
		}
	}

	/**
	 * Per-destination state. msgSeq goes up once per whole message and travels in every header so
	 * the receiver can group parts. errorReported limits send-failure logging to one entry until a
	 * send succeeds. msgsSent counts messages whose first block was sent.
	 */
	class LBTarget
	{
		String host = null;
		int port = 8083;
		String key = null;
		boolean visited = false;
		String targetId = null;
		int msgSeq = 0;
		boolean errorReported = false;
		int msgsSent = 0;

		public LBTarget(String targetId, String host, int port, String key)
		{
			super();
			this.targetId = targetId;
			this.host = host;
			this.port = port;
			this.key = key;
		}

	};

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public void run()
	{
		try
		{
			synchronized (lock)
			{
				if (targetFile != null)
				{
					// Reload on the very first load or on the follow-up read after a change.
					boolean reload = ((targetFileLastModified == -1) || targetReadTwice);
					// after a detected change the file is read once more on the following run
					targetReadTwice = false;
					if (!reload)
					{
						if (targetFile.exists())
						{
							reportedMissingTargetFile = false;
							if (targetFileLastModified != targetFile.lastModified() || targetFileLength != targetFile.length())
							{
								reload = true;
								targetReadTwice = true;
							}
						}
						else
						{
							if (!reportedMissingTargetFile)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerSender.class);
								logger.warn("LoadBalancerEdge.run: Target file is missing: " + targetFile);
								reportedMissingTargetFile = true;
							}
						}
					}

					if (reload)
					{
						if (!targetFile.exists())
						{
							if (!reportedMissingTargetFile)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerSender.class);
								logger.warn("LoadBalancerEdge.run: Target file is missing: " + targetFile);
								reportedMissingTargetFile = true;
							}
							// Returning here means nothing is sent while a reload finds the file
							// gone. When no reload is due, a missing file still lets sendMessage
							// reach the old targets.
							return;
						}

						unvisit();
						parseEdgeList();
						clearUnvisited();

						// Recorded only after parsing, so the next run compares against the state
						// that was actually read.
						targetFileLastModified = targetFile.lastModified();
						targetFileLength = targetFile.length();
					}

					sendMessage();
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerSender.class);
			logger.error("LoadBalancerEdge.run: " + e.toString());
		}
	}

	/**
	 * The common part of the body is built once, outside lock, and then copied for each target so
	 * that only status and redirect are appended per target.
	 */
	public void sendMessage()
	{
		StringBuffer generalbuffer = new StringBuffer();
		generalbuffer.append(LoadBalancerServer.CONTROL_STARTSTR);

		// append monitor collected stats
		if (loadBalancerMonitor != null)
		{
			loadBalancerMonitor.appendToMessage(this, generalbuffer);
		}

		synchronized (lock)
		{
			DatagramSocket socket = getSocket();
			if (socket != null)
			{
				try
				{
					Collection<LBTarget> targetCol = targets.values();
					Iterator<LBTarget> targetIter = targetCol.iterator();
					while (targetIter.hasNext())
					{
						LBTarget target = targetIter.next();

						InetSocketAddress addr = new InetSocketAddress(target.host, target.port);

						// The seed travels unencrypted in the header; the receiver joins it with
						// its own key in the same "seed|key" form to get the identical cipher key.
						int randSeedNum = Math.abs(rnd.nextInt());
						String seed = randSeedNum + "|" + target.key;
						StringBuffer buffer = new StringBuffer(generalbuffer);
						buffer.append(LoadBalancerServer.MSGFIELDS_STATUS + ": " + status + "\n");
						buffer.append(LoadBalancerServer.MSGFIELDS_REDIRECT + ": " + (redirectAddress == null ? "" : redirectAddress) + "\n");
						byte[] origBody = buffer.toString().getBytes();
						byte[] encBody = LoadBalancerUtils.encryptBody(seed, origBody);

						// Splits the body into blocks. Take a 5000-byte body at maxPacketSize
						// 4096: block 0 has control 1 and 4062 bytes, and block 1 has control 2
						// (938 ≤ 4062) and 938 bytes. A body of 4062 bytes or fewer goes out as
						// one packet with control 3.
						int pos = 0;
						int block = 0;
						do
						{
							int control = 0;
							if (block == 0)
								control |= 1; // first
							int blen = encBody.length - pos;
							if (blen <= (maxPacketSize - MESSAGE_HEADERSIZE))
								control |= 2; // last
							int payloadLen = encBody.length - pos;
							if (payloadLen > (maxPacketSize - MESSAGE_HEADERSIZE))
							{
								payloadLen = (maxPacketSize - MESSAGE_HEADERSIZE);
							}

							// 2 marker + 1 control + 1 unused + 2 block + 4 msgSeq + 4 seed + 4 msgSize + 8 guid least sig + 8 guid most sig
							byte[] msgData = new byte[MESSAGE_HEADERSIZE + payloadLen];
							msgData[0] = (byte) (0x80 & 0xFF);
							msgData[1] = (byte) (0x48 & 0xFF);
							msgData[2] = (byte) (control & 0xFF);
							BufferUtils.intToByteArray(block, msgData, 4, 2);
							BufferUtils.intToByteArray(target.msgSeq, msgData, 6, 4);
							BufferUtils.intToByteArray(randSeedNum, msgData, 10, 4);
							// The total encrypted length is repeated in every packet; the receiver
							// checks it against the sum of part payloads.
							BufferUtils.intToByteArray(encBody.length, msgData, 14, 4);
							BufferUtils.longToByteArray(guid.getLeastSignificantBits(), msgData, 18, 8);
							BufferUtils.longToByteArray(guid.getMostSignificantBits(), msgData, 26, 8);

							// build for sending
							System.arraycopy(encBody, pos, msgData, MESSAGE_HEADERSIZE, payloadLen);

							try
							{
								DatagramPacket packet = new DatagramPacket(msgData, msgData.length);
								packet.setSocketAddress(addr);
								socket.send(packet);
								target.errorReported = false;
								if (block == 0)
									target.msgsSent++;
							}
							catch (Exception e)
							{
								if (!target.errorReported)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerSender.class);
									logger.error("LoadBalancerEdge.sendMessage[" + addr + "]: " + e.toString());
									target.errorReported = true;
								}
							}
							// The position advances even when a send fails, so a lost block is not
							// resent and that message stays incomplete at the receiver.
							pos += payloadLen;
							block++;
						}
						while (pos < encBody.length);
						target.msgSeq++;
					}
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerSender.class);
					logger.error("LoadBalancerEdge.sendMessage: " + e.toString());
				}
			}
		}
	}

	/**
	 * Sends the new status at once instead of waiting for the next scheduled run. The nested
	 * synchronized in run() re-enters the same monitor.
	 */
	public void pause()
	{
		synchronized (lock)
		{
			status = LoadBalancerServer.STATUS_PAUSED;
			run();
		}
	}

	public void unpause()
	{
		synchronized (lock)
		{
			status = LoadBalancerServer.STATUS_RUNNING;
			run();
		}

	}

	public ILoadBalancerMonitor getLoadBalancerMonitor()
	{
		return loadBalancerMonitor;
	}

	public void setLoadBalancerMonitor(ILoadBalancerMonitor loadBalancerMonitor)
	{
		this.loadBalancerMonitor = loadBalancerMonitor;
	}

	public String getRedirectAddress()
	{
		return redirectAddress;
	}

	/**
	 * Sent as the redirect field, as an empty value while null.
	 */
	public void setRedirectAddress(String redirectAddress)
	{
		this.redirectAddress = redirectAddress;
	}

}
