/*
 * Holds fixed build information (build date, build number, project name and version string), each
 * returned by a static getter.
 */
package com.lanteza.wms.plugin.loadbalancer.impl;

import java.util.Date;

public class LoadBalancerReleaseInfo {

    private static Date buildDate = new Date(1432725870810L);

	public static final Date getBuildDate() {
		return buildDate;
	}
	
    public static final int getBuildNumber() {
        return 14929;
    }

	private static String project = "Wowza Load Balancer AddOn";

	public static final String getProject() {
		return project;
	}
    private static String version = "4.0";


	public static final String getVersion() {
		return version;
	}
}
