/*
 * Two constants whose name() values, "url" and "exception", are returned by the aggregators'
 * getName methods.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

public enum UrlAggregatorEnum {
	url,exception
}
