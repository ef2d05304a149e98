package com.rendarel.apm.plugin.xxljob;

/** Constants of Xxl-Job Collector. */
public class XxlJobConstants {
  /** Xxl-Job JobId Key. */
  public static final String JOB_ID = "jobId";

  /**
   * Holds constants only; the private constructor blocks instantiation.
   */
  private XxlJobConstants() {}
}
