/*
 * Defines three enum constants for time units: ms, us and ns.
 */
package com.rendarel.apm.bootstrap.enums;

public enum TimeUnit  {
    ms, us, ns
}
