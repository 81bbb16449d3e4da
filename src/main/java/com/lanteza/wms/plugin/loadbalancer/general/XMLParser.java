package com.lanteza.wms.plugin.loadbalancer.general;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Reads the load balancer's replies, such as <LoadBalancer Confirm="OK"/>, as the root element's
 * attributes.
 */
public class XMLParser {

	/**
	 * Malformed XML throws; only the root's attributes are read, and child elements and text are
	 * ignored.
	 */
	public HashMap<String, Object> parse(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		NamedNodeMap nodes = root.getAttributes();
		for (int i = 0; i < nodes.getLength(); i++)
			attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
		return attributes;
	}

	// The attribute's value, or "" when the reply has none.
	public String getAttributeValue(HashMap<String, Object> attributes, String name) {
		Object value = attributes.get(name);
		return value == null ? "" : value.toString();
	}
}
