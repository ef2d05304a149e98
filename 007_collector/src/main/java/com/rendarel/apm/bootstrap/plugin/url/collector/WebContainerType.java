/*
 * Enumerates supported web container kinds by constant name; no other data.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

public enum WebContainerType {
    Tomcat,
    Jetty,
    ReactorNetty,
    Undertow,
    Apusic,
    Bes,
}
