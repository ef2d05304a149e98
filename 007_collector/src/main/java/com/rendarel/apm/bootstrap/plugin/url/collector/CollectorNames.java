/*
 * Two shared string constants: the collector name "Url" and the name "Tomcat".
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

public class CollectorNames {

	public static final String COLLECTOR_URL = "Url";
	public static final String TOMCAT = "Tomcat";
	
}
