/*
 * Per-thread handler name and error flag, carried from the interceptor's start and error callbacks
 * to its finally callback; clearAll resets both.
 */
package com.rendarel.apm.plugin.xxljob.context;

public class XxlJobHandlerContext {

  public static final ThreadLocal<String>  CURRENT_JOB_HANDLER = new ThreadLocal<String>();

  public static final ThreadLocal<Boolean> HAS_ERROR           = new ThreadLocal<Boolean>();

  private XxlJobHandlerContext() {
  }

  public static void clearAll() {
    CURRENT_JOB_HANDLER.remove();
    HAS_ERROR.remove();
  }
}
