/*
 * Reports error-level log calls to the exception collector and mirrors the current trace
 * identifiers into Log4j's ThreadContext. onStart reads the logger name and an optional
 * MessageFactory2 from the intercepted object's AttributeAccess fields. It reduces the message
 * argument to text plus a Throwable and passes them to ExceptionCollector.onError. onFinally
 * clears the collector context, which the hasContext check in onStart depends on. The library
 * version is resolved while the cached field is still null.
 */
package com.rendarel.apm.plugin.exception.log4j2.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.ThreadUtils;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionCollector;
import com.rendarel.apm.plugin.exception.common.stats.ExceptionConfig;

import io.opentelemetry.api.trace.Span;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.MessageFactory2;
import org.apache.logging.log4j.spi.StandardLevel;
import org.apache.logging.log4j.util.LambdaUtil;
import org.apache.logging.log4j.util.MessageSupplier;

public class Log4j2Interceptor implements Interceptor {

	/**
	 * Cached library version, resolved from the intercepted logger class's protection domain and
	 * passed to ExceptionCollector.
	 */
	private String version;

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {

		if (object instanceof AttributeAccess) {

			// fields[0] is read as the logger name; if fields[1] is not a MessageFactory2,
			// messageFactory stays null and the CharSequence branch below is skipped.
			Object[] fields = ((AttributeAccess) object).getLopsFileds();
			String logName = (String) fields[0];
			MessageFactory2 messageFactory = null;
			if (fields[1] instanceof MessageFactory2) {
				messageFactory = (MessageFactory2) fields[1];
			}

			// args[3] is the message argument, so a null message skips both reporting and the MDC
			// update; an active collector context also skips them until onFinally clears it.
			if (!ExceptionCollector.hasContext() && null != args[3]) {

				setMDC();

				String msg = "";
				Throwable throwable = null;

				Level level = null;
				if (args[1] instanceof Level) {
					level = (Level) args[1];
				}

				// Log4j gives more severe levels smaller intLevel values (FATAL 100, ERROR 200,
				// WARN 300), so only ERROR, FATAL and OFF (0) pass; WARN and below are never
				// reported.
				if (level != null && level.intLevel() <= StandardLevel.ERROR.intLevel()) {

					// The last Throwable among the arguments wins; the Message branches below
					// replace it with the message's own throwable when that is not null.
					for (Object arg : args) {
						if (arg instanceof Throwable) {
							throwable = (Throwable) arg;
						}
					}

					// A plain String is used as is; suppliers and Message objects are formatted;
					// other CharSequences go through the logger's factory; anything else falls
					// back to toString().
					if (args[3] instanceof String) {
						msg = (String) args[3];
					} else if (args[3] instanceof MessageSupplier) {
						Message message = LambdaUtil.get((MessageSupplier) args[3]);
						msg = message.getFormattedMessage();
						throwable = message.getThrowable() != null ? message.getThrowable() : throwable;
					} else if (args[3] instanceof Message) {
						Message message = (Message) args[3];
						msg = message.getFormattedMessage();
						throwable = message.getThrowable() != null ? message.getThrowable() : throwable;
					} else if (null != messageFactory && args[3] instanceof CharSequence) {
						Message message = messageFactory.newMessage(args[3]);
						throwable = message.getThrowable() != null ? message.getThrowable() : throwable;
						msg = message.getFormattedMessage();
					} else {
						msg = args[3].toString();
					}

					// The level name forms the category, e.g. ERROR gives "log4j2_ERROR".
					ExceptionCollector.onError(logName, "log4j2_" + level.name(), msg, throwable);
				}
			}

			if (version == null) {
				version = Util.getJarVersionFromProtectionDomain(object.getClass().getProtectionDomain());
				ExceptionCollector.setLog4j2Version(version);
			}
		}

		// An empty array is returned whether or not anything was reported.
		return new Object[0];
	}
	
	private void setMDC() {
		try {
			// This probes that ThreadContext is usable; if the call throws, the method returns
			// without touching the thread's context.
			ThreadContext.getContext();
		} catch (Exception e) {
			return;
		}
		
		SpanEvent spanEvent = TraceCollector.getSpanEvent();
		String traceId = null;
		String spanId = null;
		if (spanEvent != null) {
			Span otelSpan = spanEvent.getOtelSpan();
			// OpenTelemetry ids are used only when that mode is enabled and the span carries an
			// OTel span; otherwise the agent's own ids are used.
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
			ThreadContext.put("apm-traceid", traceId);
			ThreadContext.put("apm-spanid", spanId);
			ThreadUtils.updateThreadName(traceId, ExceptionConfig.isLogPrintTrace());
		} else {
			// Without a current trace, keys left by an earlier traced call on this thread are
			// removed and the thread name is reset, so stale ids are not logged.
			if (ThreadContext.get("apm-traceid") != null) {
				ThreadContext.remove("apm-traceid");
				ThreadContext.remove("apm-spanid");
				ThreadUtils.resetThreadName();
			}
		}
		// The virtual trace id is set or cleared independently of the span-based ids.
		if (gtraceId != null) {
			ThreadContext.put("apm-gtraceid", gtraceId);
		} else {
			if (ThreadContext.get("apm-gtraceid") != null)
				ThreadContext.remove("apm-gtraceid");
		}
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

		// Failures while clearing are logged at SEVERE and not rethrown into the application's
		// logging call.
		try {
			ExceptionCollector.clearContext();
		} catch (Exception e) {
			LogFactory.getLogger().log(com.rendarel.apm.bootstrap.log.Level.SEVERE, "Log4j2Interceptor onFinally", e);
		}
	}
}
