/*
 * Passes job lifecycle events from the interceptor to two aggregators on one shared instance:
 * per-handler timing stats and exception counts. When the class loads, a static block attaches
 * both aggregators and registers the instance, so the static callbacks can be used once the class
 * is initialized. onJobExecuteStart must come before onError and onFinally on the same thread,
 * because the handler aggregator keeps its state per thread.
 */
package com.rendarel.apm.plugin.xxljob.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.plugin.xxljob.XxlJobCollectorNames;

import java.util.Map;

/** 任务执行收集器入口。 */
public class XxlJobCollector extends Collector {
  public static final XxlJobCollector INSTANCE = new XxlJobCollector();

  private static final XxlJobHandlerAggregator HANDLER_AGGREGATOR = new XxlJobHandlerAggregator();

  private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

  static {
    INSTANCE.addModelAggregator(HANDLER_AGGREGATOR);
    INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
    INSTANCE.register();
  }

  /**
   * 任务执行。
   *
   * @param handlerName 任务Handler
   */
  public static void onJobExecuteStart(String handlerName) {
    HANDLER_AGGREGATOR.onStart(handlerName);
  }

  /**
   * 任务异常回调。
   *
   * @param e 异常
   */
  public static void onError(Throwable e) {
    EXCEPTION_AGGREGATOR.onThrowable(e);
    // The exception aggregator records the exception first, then it is counted against the handler
    // started on this thread.
    HANDLER_AGGREGATOR.onThrowable();
  }

  /**
   * 任务结束回调。
   *
   * @param isSuccess 是否成功
   */
  public static void onFinally(boolean isSuccess) {
    HANDLER_AGGREGATOR.onFinally(isSuccess);
  }

  public void parseParameter(Map<String, String> parameters) {
  }

  public String getCollectorName() {
    return XxlJobCollectorNames.XXLJOB_JOB;
  }
}
