/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.rendarel.apm.bootstrap.utils;

public class ThroughputMonitor {
}
