/* Stand-in for the media server (host) API: not the host itself, only what the plug-in calls. */
package com.lanteza.wms.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

// One request of the JDK's HTTP server as a provider sees it; the reply is sent by send().
public class HTTPExchange implements IHTTPRequest, IHTTPResponse
{
	private final HttpExchange exchange;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private int responseCode = 200;

	public HTTPExchange(HttpExchange exchange)
	{
		this.exchange = exchange;
	}

	public String getRequestURL()
	{
		return exchange.getRequestURI().getRawPath();
	}

	public String getQueryString()
	{
		String query = exchange.getRequestURI().getRawQuery();
		return query == null ? "" : query;
	}

	public String getParameter(String name)
	{
		for (String pair : getQueryString().split("&"))
		{
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name))
				return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	public String getRemoteAddr()
	{
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	public String getHeader(String name)
	{
		return exchange.getRequestHeaders().getFirst(name);
	}

	public void setHeader(String name, String value)
	{
		exchange.getResponseHeaders().set(name, value);
	}

	public void setResponseCode(int code)
	{
		responseCode = code;
	}

	public OutputStream getOutputStream()
	{
		return body;
	}

	public void send() throws IOException
	{
		byte[] bytes = body.toByteArray();
		exchange.sendResponseHeaders(responseCode, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
