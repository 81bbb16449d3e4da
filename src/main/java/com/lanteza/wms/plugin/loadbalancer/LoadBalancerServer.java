/*
 * Receiving side for one remote sender: reassembles its datagrams into a message, decrypts it,
 * parses its fields, and keeps the latest status and redirect. handleMessage(byte[],...) stores
 * each packet as a MessagePart keyed by block number under the write lock. It drops parts
 * belonging to another message and calls processMessage once isMsgComplete holds. Any resulting
 * message is passed to the listener's redirector after the lock is released, and that path
 * normally leads to handleMessage(LoadBalancerMessage). Getters take the read lock, and
 * isMessageLate compares the last packet time with the listener's timeout.
 */
package com.lanteza.wms.plugin.loadbalancer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LoadBalancerServer
{
	/**
	 * Status codes shared with LoadBalancerSender and named by LoadBalancerUtils.statusToString.
	 */
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_STOPPED = 3;
	public static final int STATUS_MSGTIMEOUT = 4;

	/**
	 * Expected first line of every decrypted body; a body that lacks it, as with a wrong key, is
	 * rejected.
	 */
	public static final String CONTROL_STARTSTR = "x-control: WowzaPro\n";

	public static final String MSGFIELDS_STATUS = "status";
	public static final String MSGFIELDS_REDIRECT = "redirect";

	/**
	 * Header fields of one received packet, read at the same offsets the sender writes. Control
	 * bit 1 marks the first block and bit 2 the last, and the buffer is held by reference, not
	 * copied.
	 */
	class MessagePart
	{
		public byte buffer[] = null;
		public int offset = 0;
		public int len = 0;
		public int control = 0;
		public boolean isLast()
		{
			return ((control & 2) == 2);
		}
		public boolean isFirst()
		{
			return ((control & 1) == 1);
		}
		public int block = 0;
		public int msgSeq = 0;
		public int seed = 0;
		public int msgSize = 0;

		public MessagePart(byte[] buffer, int offset, int len)
		{
			super();
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
			// The control byte is read sign-extended, which leaves bits 1 and 2 unchanged.
			this.control = buffer[offset+2];
			
			this.block = BufferUtils.byteArrayToInt(buffer, offset+4, 2);
			this.msgSeq = BufferUtils.byteArrayToInt(buffer, offset+6, 4);
			this.seed = BufferUtils.byteArrayToInt(buffer, offset+10, 4);
			this.msgSize = BufferUtils.byteArrayToInt(buffer, offset+14, 4);
		}
	}
	
	private String serverId = null;
	private int status = STATUS_UNKNOWN;
	private String redirect = null;
	private SortedMap<Integer, MessagePart> pendingMessageParts = new TreeMap<Integer, MessagePart>();
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private LoadBalancerListener listener = null;
	private WMSProperties properties = new WMSProperties();

	private long lastMessageReceiveTime = -1;
	
	public LoadBalancerServer(LoadBalancerListener listener, String serverId)
	{
		super();
		this.serverId = serverId;
		this.listener = listener;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();

		buff.append("{");
		buff.append("LoadBalancerServer: ");
		buff.append("serverId:");
		buff.append(serverId);
		buff.append(", ");
		buff.append("status:");
		buff.append(LoadBalancerUtils.statusToString(status));
		buff.append("}");

		return buff.toString();
	}
	

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Parts are keyed by block number, so duplicates overwrite. The message counts as complete
	 * when the highest block has the last flag and the number of stored blocks exceeds its number,
	 * for example last block 2 with blocks 0, 1 and 2 stored.
	 */
	private boolean isMsgComplete()
	{
		boolean finished = false;
		if (pendingMessageParts.size()>0)
		{
			MessagePart part = pendingMessageParts.get(pendingMessageParts.lastKey());
			if (part.isLast())
			{
				if (pendingMessageParts.size()>part.block)
				{
					finished = true;
				}
			}
		}
		return finished;
	}
	
	/**
	 * Joins part payloads in ascending block order, decrypts them with the header seed and the
	 * listener's key, and parses "name: value" lines. It returns null when the size or start
	 * string does not match. It is called from handleMessage with the write lock already held, and
	 * the lock is reentrant.
	 */
	public LoadBalancerMessage processMessage()
	{
		LoadBalancerMessage msg = null;
		
		lock.writeLock().lock();
		try
		{
			
			// firstKey throws on an empty map; handleMessage only calls this after a part has been
			// added.
			MessagePart firstPart = pendingMessageParts.get(pendingMessageParts.firstKey());
			
			// the size field must match the parts received before it sizes the body
			int partsSize = 0;
			for (MessagePart part : pendingMessageParts.values())
			{
				partsSize += part.len-LoadBalancerSender.MESSAGE_HEADERSIZE;
			}
			if (firstPart.msgSize != partsSize)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
				logger.warn("LoadBalancerServer.processMessage: Message size "+firstPart.msgSize+" does not match its parts ("+partsSize+").");
				return null;
			}
			// The length check above guarantees the copies below exactly fill this array.
			byte bytes[] = new byte[firstPart.msgSize];
			
			Iterator<Integer> iter = pendingMessageParts.keySet().iterator();
			int pos = 0;
			while(iter.hasNext())
			{
				Integer block=iter.next();
				MessagePart part = pendingMessageParts.get(block);
				int blockLen = part.len-LoadBalancerSender.MESSAGE_HEADERSIZE;
				System.arraycopy(part.buffer, part.offset+LoadBalancerSender.MESSAGE_HEADERSIZE, bytes, pos, blockLen);
				pos += blockLen;
			}
			
			String encSeed = firstPart.seed+"|"+listener.getKey();
			
			// RC4 is symmetric, so encrypting again restores the body
			byte decBody[] = LoadBalancerUtils.encryptBody(encSeed, bytes);
		
			String bodyStr = "";
			try
			{
				bodyStr = new String(decBody);
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
				logger.error("LoadBalancerServer.processMessage[toString]: "+e.toString());
			}
			
			if (bodyStr.length()<=0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
				logger.warn("LoadBalancerServer.processMessage: Body is empty.");
			}
			else if (!bodyStr.startsWith(CONTROL_STARTSTR))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
				logger.warn("LoadBalancerServer.processMessage: Invalid start string");
			}
			else
			{
				// Only the text after the start line is parsed as fields.
				bodyStr=bodyStr.substring(CONTROL_STARTSTR.length());
				
				msg = new LoadBalancerMessage();
				msg.setMsgSeq(firstPart.msgSeq);
				msg.setSeed(firstPart.seed);
				Map<String, String> values = msg.getValues();
				
				String fields[] = bodyStr.split("[\n]");
				for(int i=0;i<fields.length;i++)
				{
					String field = fields[i].trim();
					if (field.length() <= 0)
						continue;
					// Splitting at the first colon keeps later colons in the value, such as a
					// redirect written as host:port.
					int si = field.indexOf(":");
					if (si>=0)
					{
						String name = field.substring(0, si);
						String value = field.substring(si+1);
						values.put(name.trim(), value.trim());
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
			logger.error("LoadBalancerServer.processMessage: "+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}	
		
		return msg;
	}
	
	/**
	 * A missing or non-numeric status makes parseInt throw, which leaves the current status
	 * unchanged. Because the sender always writes the redirect field, an empty value replaces the
	 * previous redirect.
	 */
	public void handleMessage(LoadBalancerMessage msg)
	{
		Map<String, String> values = msg.getValues();
		
		String statusStr = values.get(MSGFIELDS_STATUS);
		try
		{
			int newStatus = Integer.parseInt(statusStr);
			if (status != newStatus)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
				logger.info("LoadBalancerServer.handleMessage["+this.serverId+"]: status: "+LoadBalancerUtils.statusToString(newStatus));
			}
			status = newStatus;
		}
		catch(Exception e)
		{
			
		}

		
		String newRedirect=values.get(MSGFIELDS_REDIRECT);
		if (newRedirect != null)
		{
			redirect = newRedirect;
		}
	}
	
	/**
	 * The receive time is stamped for every packet, including partial ones, which is what
	 * isMessageLate relies on.
	 */
	public void handleMessage(byte[] bytes, int offset, int len)
	{
		LoadBalancerMessage msg = null;
		
		int block = BufferUtils.byteArrayToInt(bytes, offset+4, 2);
		
		lock.writeLock().lock();
		try
		{
			lastMessageReceiveTime = System.currentTimeMillis();

			MessagePart newPart = new MessagePart(bytes, offset, len);
			boolean mismatch = false;

			// a part of another message means a new message has started, so clear the buffer
			Collection<MessagePart> col = pendingMessageParts.values();
			Iterator<MessagePart> iter = col.iterator();
			while(iter.hasNext())
			{
				MessagePart part = iter.next();
				// A differing msgSeq or seed shows the stored parts belong to an older message.
				if ((newPart.msgSeq != part.msgSeq) || (newPart.seed != part.seed))
				{
					mismatch = true;
					break;
				}
			}
			if (mismatch)
			{
				pendingMessageParts.clear();
			}
			
			// append part
			pendingMessageParts.put(block, newPart);
			
			if (isMsgComplete())
			{
				msg = processMessage();
				// Cleared whether or not processMessage produced a message, so a failed message
				// cannot block the next one.
				pendingMessageParts.clear();
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
			logger.error("LoadBalancerServer.handleMessage: "+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		
		// The callback runs outside the lock so the redirector can call back into this object's
		// locked methods.
		if (msg != null)
		{
			listener.getRedirector().onMessage(this, msg);
		}
	}
	
	public String getServerId()
	{
		return serverId;
	}
	
	public String getStatusStr()
	{
		return LoadBalancerUtils.statusToString(getStatus());
	}
	
	public int getStatus()
	{
		int ret = STATUS_UNKNOWN;
		lock.readLock().lock();
		try
		{
			ret = status;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
			logger.error("LoadBalancerServer.getStatus: "+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}

	public void setStatus(int status)
	{
		lock.writeLock().lock();
		try
		{
			this.status = status;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
			logger.error("LoadBalancerServer.setStatus: "+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

	}
	
	public ReadWriteLock getLock()
	{
		return lock;
	}

	public String getLastMessageReceiveTimeStr()
	{
		return StringUtils.stampToString(System.currentTimeMillis()-getLastMessageReceiveTime());
	}

	public long getLastMessageReceiveTime()
	{
		long ret = 0;
		lock.readLock().lock();
		try
		{
			ret = this.lastMessageReceiveTime;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
			logger.error("LoadBalancerServer.getLastMessageReceiveTime: "+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Only a RUNNING server can be late, and one that has never received a packet (-1) never is.
	 * With a 10000 ms timeout and the last packet 12 s ago, this returns true.
	 */
	public boolean isMessageLate()
	{
		boolean lateMsg = false;

		lock.readLock().lock();
		try
		{
			if (status == STATUS_RUNNING)
			{
				long now = System.currentTimeMillis();
				if (lastMessageReceiveTime >= 0 && (now - lastMessageReceiveTime) > listener.getMessageTimeout())
				{
					lateMsg = true;
				}

			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
			logger.error("LoadBalancerServer.isMessageLate: "+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return lateMsg;
	}
	
	public String getRedirect()
	{
		String ret = null;
		lock.readLock().lock();
		try
		{
			ret = redirect;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
			logger.error("LoadBalancerServer.getRedirect: "+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public void setRedirect(String redirect)
	{
		lock.writeLock().lock();
		try
		{
			this.redirect = redirect;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LoadBalancerServer.class);
			logger.error("LoadBalancerServer.setRedirect: "+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	
}
