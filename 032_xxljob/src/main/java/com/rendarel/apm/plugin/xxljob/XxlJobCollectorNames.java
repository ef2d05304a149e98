/*
 * Holds the one name used as collector name, trace kind and tag for job runs.
 */
package com.rendarel.apm.plugin.xxljob;

public class XxlJobCollectorNames {
  public static final String XXLJOB_JOB = "xxl-job";

  private XxlJobCollectorNames() {}
}
