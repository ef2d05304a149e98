/*
 * Keeps timing stats for each handler, keyed by handler name, and uses thread locals to carry the
 * stats object and start time between calls on one thread. onStart looks up the stats for a name
 * and stores them. onThrowable and onFinally read that stored state, and onFinally clears it.
 */
package com.rendarel.apm.plugin.xxljob.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

public class XxlJobHandlerAggregator extends SinglePrimaryKeyAggregator<DefaultSectionStats> {
  private final ThreadLocal<DefaultSectionStats> statsLocal = new ThreadLocal<DefaultSectionStats>();
  private final ThreadLocal<Long>                startTimeLocal = new ThreadLocal<Long>();

  public void onStart(String handlerName) {
    DefaultSectionStats stats = getValue(handlerName);
    long t = stats.onStart();
    startTimeLocal.set(t);
    statsLocal.set(stats);
  }

  public void onFinally(boolean isSuccess) {
    DefaultSectionStats stats = statsLocal.get();
    long timeInNanos = System.nanoTime() - startTimeLocal.get();
    // A failed run counts an error and records the same elapsed time through
    // onFinallyNoRunningCount instead of onFinally.
    if (!isSuccess) {
      stats.onError();
      stats.onFinallyNoRunningCount(timeInNanos);
    } else {
      stats.onFinally(timeInNanos);
    }
    statsLocal.remove();
    startTimeLocal.remove();
  }

  public void onThrowable() {
    DefaultSectionStats stats = statsLocal.get();
    stats.onThrowable();
  }

  @Override
  protected String primaryKey() {
    return "method";
  }

  @Override
  protected Class<DefaultSectionStats> getValueType() {
    return DefaultSectionStats.class;
  }

  @Override
  public String getName() {
    return "xxl-job-handler";
  }
}
