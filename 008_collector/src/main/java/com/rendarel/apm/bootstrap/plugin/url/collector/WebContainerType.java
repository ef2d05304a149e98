/*
 * Defines a fixed set of five web container kinds as enum constants.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

public enum WebContainerType {
    Tomcat, Jetty, ReactorNetty, Undertow, Apusic;

}
