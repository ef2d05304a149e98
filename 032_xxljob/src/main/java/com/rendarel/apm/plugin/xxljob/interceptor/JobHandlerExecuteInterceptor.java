/*
 * Wraps a method job handler's execute call to record metrics and a trace span. onStart builds the
 * handler name from the instrumented object's captured fields, then starts handler stats and a
 * trace tagged with the job id. onError unwraps reflective exceptions and flags the thread.
 * onFinally works out success from the job context's handle code and closes both stats and trace.
 * Each callback catches its own throwables, so recording failures never reach the job.
 */
package com.rendarel.apm.plugin.xxljob.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.xxljob.XxlJobCollectorNames;
import com.rendarel.apm.plugin.xxljob.XxlJobConstants;
import com.rendarel.apm.plugin.xxljob.collector.XxlJobCollector;
import com.rendarel.apm.plugin.xxljob.collector.XxlJobSampleFilter;
import com.rendarel.apm.plugin.xxljob.context.XxlJobHandlerContext;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.context.XxlJobContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Collects metrics and traces around the execution of a method job handler. */
public class JobHandlerExecuteInterceptor implements Interceptor {
  public Object[] onStart(Object object, Object[] args, String className, String methodName) {
    try {
      if (object instanceof AttributeAccess) {
        Object[] fileds = ((AttributeAccess) object).getLopsFileds();
        // Index 0 is the target and index 1 is the Method, following the order the listener's
        // getFields declares.
        Object target = fileds[0];
        Method method = (Method) fileds[1];
        // For target class com.a.Foo and method run, the name is "class com.a.Foo#run", because
        // Class.toString adds the "class " prefix.
        String handlerName = target.getClass() + "#" + method.getName();
        Long jobId = extractJobId();
        XxlJobCollector.onJobExecuteStart(handlerName);
        // onFinally closes handler stats only when this name has been set on the thread.
        XxlJobHandlerContext.CURRENT_JOB_HANDLER.set(handlerName);
        StartTraceRequest request = new StartTraceRequest(className, methodName,
                                                          null, null, null);
        request.setKind(XxlJobCollectorNames.XXLJOB_JOB);
        request.setSource(handlerName);
        request.setRealSource(handlerName);
        request.setSampleFilter(new XxlJobSampleFilter());
        SpanEvent spanEvent = TraceCollector.onStart(request);
        // No job id tag is added when tracing returned no span or the job context could not be
        // read.
        if (spanEvent != null && jobId != null) {
          spanEvent.addTag(XxlJobConstants.JOB_ID, String.valueOf(jobId));
        }
      }
    } catch (Throwable e) {
    }
    return null;
  }

  public void onError(Object object, Object[] args, Throwable e,
                      String className, String methodName) {
    try {
      // Reflective invocation wraps the handler's own exception, so it is unwrapped to record the
      // real cause.
      if (e instanceof InvocationTargetException) {
        e = ((InvocationTargetException) e).getTargetException();
      }
      TraceCollector.onError(e);
      XxlJobCollector.onError(e);
      XxlJobHandlerContext.HAS_ERROR.set(Boolean.TRUE);
    } catch (Throwable e1) {
    }
  }

  public void onFinally(Object object, Object[] args, Object result,
                        String className, String methodName) {
    try {
      String handlerName = XxlJobHandlerContext.CURRENT_JOB_HANDLER.get();
      boolean hasError = Boolean.TRUE.equals(XxlJobHandlerContext.HAS_ERROR.get());
      // Any code other than ReturnT.SUCCESS_CODE marks the run as failed. If the context cannot be
      // read, extractHandlerCode returns SUCCESS_CODE and the run counts as a success.
      int code = extractHandlerCode();
      boolean isSuccess = true;
      if (code != ReturnT.SUCCESS_CODE){
        isSuccess = false;
      }
      if (handlerName != null) {
        XxlJobCollector.onFinally(isSuccess);
      }
      TraceCollector.onFinally(code,hasError);
      // Clears thread state so the next job on a reused thread starts without this run's handler
      // name or error flag.
      XxlJobHandlerContext.clearAll();
    } catch (Throwable e) {
    }
  }

  private Long extractJobId() {
    try {
      XxlJobContext context = XxlJobContext.getXxlJobContext();
      return context.getJobId();
    } catch (Throwable e) {
      return null;
    }
  }

  private int extractHandlerCode() {
    try {
      XxlJobContext context = XxlJobContext.getXxlJobContext();
      return context.getHandleCode();
    } catch (Throwable e) {
      return ReturnT.SUCCESS_CODE;
    }
  }
}
