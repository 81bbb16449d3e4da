/*
 * Static helpers for the load balancer: rendering server info maps as XML, naming status codes,
 * and the body cipher. encryptBody derives a 16-byte key from the MD5 of the key string and
 * applies RC4, and the same call turns ciphertext back into plaintext. Both cipher methods print
 * any failure and return null.
 */
package com.lanteza.wms.plugin.loadbalancer;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LoadBalancerUtils
{
	/**
	 * Each map becomes one LoadBalancerServer element with a child per entry, in the map's
	 * iteration order; a null list gives an empty root element.
	 */
	public static String serverInfoToXMLStr(List<Map<String, Object>> servers)
	{
		if(servers==null)
		{
			return"<LoadBalancerServerInfo></LoadBalancerServerInfo>";
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("<LoadBalancerServerInfo>");
		Iterator<Map<String, Object>> serverIter = servers.iterator();
		while(serverIter.hasNext())
		{
			Map<String, Object> server = serverIter.next();
			Iterator<String> keyIter = server.keySet().iterator();
			buffer.append("<LoadBalancerServer>");
			while(keyIter.hasNext())
			{
				String key = keyIter.next();
				Object val = server.get(key);
				buffer.append("<"+key+">"+val.toString()+"</"+key+">");
			}
			buffer.append("</LoadBalancerServer>");
		}
		buffer.append("</LoadBalancerServerInfo>");
		
		return buffer.toString();
	}
	
	/**
	 * Any code without a case, including STATUS_UNKNOWN, maps to "UNKNOWN".
	 */
	public static String statusToString(int status)
	{
		String ret = "UNKNOWN";
		switch(status)
		{
			case LoadBalancerServer.STATUS_RUNNING:
				ret = "RUNNING";
				break;
			case LoadBalancerServer.STATUS_PAUSED:
				ret = "PAUSED";
				break;
			case LoadBalancerServer.STATUS_STOPPED:
				ret = "STOPPED";
				break;
			case LoadBalancerServer.STATUS_MSGTIMEOUT:
				ret = "MSGTIMEOUT";
				break;
		}
		
		return ret;
	}

	/**
	 * An MD5 digest is 16 bytes, or 128 bits, so the derived key matches these lengths.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH= 16;

	public static final String HASH_ALGO = "MD5";
	public static final String ENCRYPT_ALGO = "RC4";

	public static byte[] encryptBody(String key, byte body[])
	{
		byte ret[] = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(HASH_ALGO);
			byte k[] = md.digest(key.getBytes());
			
			KeyGenerator gen = KeyGenerator.getInstance(ENCRYPT_ALGO);
			gen.init(ENCKEYBITLENGTH);
			
			SecretKeySpec sKeySpecRc4 = new SecretKeySpec(k, ENCRYPT_ALGO);
			Cipher c = Cipher.getInstance(ENCRYPT_ALGO);
	
			c.init(Cipher.ENCRYPT_MODE, sKeySpecRc4);
			// A stream cipher leaves the length unchanged, so the encrypted length the sender puts
			// in the header equals the plaintext length.
			ret = c.doFinal(body);
		}
		catch(Exception e)
		{
			System.out.println("LoadBalancerUtils.encryptBody: "+e.toString());
		}
		return ret;
	}

	
	/**
	 * Derives the key the same way as encryptBody, so both methods produce the same key from the
	 * same string.
	 */
	public static byte[] decryptBody(String key, byte body[])
	{
		byte ret[] = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(HASH_ALGO);
			byte k[] = md.digest(key.getBytes());
			
			KeyGenerator gen = KeyGenerator.getInstance(ENCRYPT_ALGO);
			gen.init(ENCKEYBITLENGTH);
			
			SecretKeySpec sKeySpecRc4 = new SecretKeySpec(k, ENCRYPT_ALGO);
			Cipher c = Cipher.getInstance(ENCRYPT_ALGO);
	
			c.init(Cipher.DECRYPT_MODE, sKeySpecRc4);
			ret = c.doFinal(body);
		}
		catch(Exception e)
		{
			System.out.println("LoadBalancerUtils.decryptBody: "+e.toString());
		}
		return ret;
	}

}
