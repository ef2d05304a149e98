/*
 * Keeps per service-and-method Dubbo statistics on top of the default section stats, adding the
 * last error stack trace, the latest slow and error trace ids, and a per-key sample counter.
 * onError and onResponse write into these atomic fields as invocations finish. harvest takes the
 * base row, then swaps each field to null and zeroes the counter, so each row reports only what
 * arrived since the previous harvest.
 */
package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.interceptor.StatsAroundInterceptor;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.utils.ExceptionUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Invocation statistics of a dubbo method
 */
public class DubboInvocationStats extends DefaultSectionStats implements
    StatsAroundInterceptor {

  private static final String FIELD_LASTERROR = "lastError";

  private static final String FIELD_SLOWTRACEID = "slowTraceId";

  private static final String FIELD_ERRORTRACEID = "errorTraceId";

  private final AtomicReference<String> lastError = new AtomicReference<String>();

  private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

  private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

  private AtomicInteger sampleCount = new AtomicInteger(0);

  public static void merge(MonitorDataRow dataRowFrom, MonitorDataRow dataRowDes) {

    DefaultSectionStats.merge(dataRowFrom, dataRowDes);
  }


  public void onError(Throwable t, String traceId) {
    // record the error
    super.onThrowable(t);
    // Wrong stack information
    String stackTrace = ExceptionUtil.getThrowableStackTrace(t, false);
    // Only the most recent stack trace is kept; each error overwrites the last one until harvest
    // clears it.
    lastError.set(stackTrace);
    // due to an irregular error, the link number is saved
    if (!StringUtils.isBlank(traceId)) {
      errorTraceId.set(traceId);
    }
  }


  /**
   * start must be a System.nanoTime reading, because the elapsed time is computed as nanoTime
   * minus start.
   */
  void onResponse(long start, String traceId) {
    // time consuming calculations
    boolean flag = super.onFinally(System.nanoTime() - start);
    // Save long tail request time link ID
    if (!StringUtils.isBlank(traceId) && flag) {
      slowTraceId.set(traceId);
    }
  }

  @Override
  public MonitorDataRow harvest(int[] newRanges) {
    MonitorDataRow row = super.harvest(newRanges);
    // When the base class yields no row, the trace ids, last error and sample count are left
    // untouched and carry over to the next harvest.
    if (null == row) {
      return null;
    }
    row.put(FIELD_LASTERROR, this.lastError.getAndSet(null));
    row.put(FIELD_SLOWTRACEID, this.slowTraceId.getAndSet(null));
    row.put(FIELD_ERRORTRACEID, this.errorTraceId.getAndSet(null));

    sampleCount.set(0);

    return row;
  }


  AtomicInteger getSampleCount() {
    return sampleCount;
  }

  long getInvokeCount() {
    // Counts invocations as the inherited running total minus the inherited invokeCountOld
    // baseline.
    return invokeCount.get() - invokeCountOld;
  }
}
