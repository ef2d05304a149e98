/*
 * Writes the current trace identifiers into a Log4jLogEvent's own context data after the
 * intercepted event method finishes. Only onFinally does work; onStart returns null and onError is
 * empty. Trace and span ids are chosen as in Log4j2Interceptor: OpenTelemetry ids when enabled and
 * present, otherwise the agent's span ids. Frozen context maps are left unchanged.
 */
package com.rendarel.apm.plugin.exception.log4j2.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.ThreadUtils;
import com.rendarel.apm.plugin.exception.common.stats.ExceptionConfig;

import io.opentelemetry.api.trace.Span;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.util.StringMap;

public class Log4jLogEventInterceptor implements Interceptor {
	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		return null;
	}

	@Override
	public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {

	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

		// The intercepted object is cast to Log4jLogEvent and its context data to StringMap, so
		// this interceptor must only be attached to that event class.
		StringMap contextData = (StringMap) ((Log4jLogEvent) object).getContextData();
		if (contextData.isFrozen()) {
			// a frozen context map cannot be modified
			return;
		}

		SpanEvent spanEvent = TraceCollector.getSpanEvent();
		String traceId = null;
		String spanId = null;
		if (spanEvent != null) {
			Span otelSpan = spanEvent.getOtelSpan();
			// OpenTelemetry ids are taken only when that mode is enabled and the span has an OTel
			// span.
			if(AgentConfigManager.isApmOtelEnabled() && otelSpan != null) {
				traceId = TraceCollector.getOtelTraceId(otelSpan);
				spanId = TraceCollector.getOtelSpanId(otelSpan);
			} else {
				traceId = spanEvent.getTraceId();
				spanId = spanEvent.getSpanId();
			}
		}
		String gtraceId = TraceCollector.getVirtualTraceId();
		if (traceId != null) {
			contextData.putValue("apm-traceid", traceId);
			contextData.putValue("apm-spanid", spanId);
			ThreadUtils.updateThreadName(traceId, ExceptionConfig.isLogPrintTrace());
		} else {
			// Removal is decided by the thread's ThreadContext rather than by the event map, so
			// keys are removed from the event only while the thread still carries them.
			if (ThreadContext.get("apm-traceid") != null) {
				contextData.remove("apm-traceid");
				ThreadUtils.resetThreadName();
			}
		}
		// The virtual trace id is handled separately from the span-based ids, using the same
		// ThreadContext check before removal.
		if (gtraceId != null) {
			contextData.putValue("apm-gtraceid", gtraceId);
		} else {
			if (ThreadContext.get("apm-gtraceid") != null)
				contextData.remove("apm-gtraceid");
		}
	}
}
