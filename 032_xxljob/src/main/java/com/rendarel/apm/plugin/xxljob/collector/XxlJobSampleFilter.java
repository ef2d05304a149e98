/*
 * Samples every job run, whatever source and HTTP method are passed in.
 */
package com.rendarel.apm.plugin.xxljob.collector;

import com.rendarel.apm.bootstrap.trace.SampleFilter;

public class XxlJobSampleFilter implements SampleFilter {
  @Override
  public boolean sample(String source, String httpMethod) {
    return true;
  }
}
