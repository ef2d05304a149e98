/*
 * Records errors reported through logging into the current trace and into per-key exception
 * statistics, at most once per thread until the context is cleared. Logging hooks call onError,
 * which flags the trace as failed, masks the message when the agent config asks, tags the active
 * span, then feeds the stats aggregator keyed by exception type, logger name and log type. A
 * thread-local flag shared by onError, hasContext and clearContext drops repeat reports, so
 * callers must call clearContext to let a thread report again. The version setters only forward
 * library versions to the second aggregator.
 */
package com.rendarel.apm.plugin.exception.common.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.otel.ConstantsTrace;
import com.rendarel.apm.bootstrap.trace.ErrorType;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.exception.common.stats.ExceptionConfig;

import java.util.Map;

public class ExceptionCollector extends Collector {
	public static final ExceptionStatsAggregator EXCEPTION_STATS_AGGREGATOR;
	public static final LogVersionAggregator LOG_VERSION_AGGREGATOR;
	public static final String COLLECTOR_NAME = "Exception";
	public static final ExceptionCollector INSTANCE;
	// set once an error has been recorded on the current thread
	private static ThreadLocal<Boolean> context = new ThreadLocal<Boolean>();
	static {
		// Both aggregators are built before INSTANCE so they can be attached to it, and register
		// runs only after both are attached.
		EXCEPTION_STATS_AGGREGATOR = new ExceptionStatsAggregator();
		LOG_VERSION_AGGREGATOR = new LogVersionAggregator();
		INSTANCE = new ExceptionCollector();
		INSTANCE.addModelAggregator(EXCEPTION_STATS_AGGREGATOR);
		INSTANCE.addModelAggregator(LOG_VERSION_AGGREGATOR);
		INSTANCE.register();
	}

	/**
	 * True once onError has recorded an error on this thread and clearContext has not run since.
	 */
	public static boolean hasContext() {
		Boolean value = context.get();
		if (value != null) {
			return true;
		}
		return false;
	}

	public static void onError(String longName, String logType, Object message, Throwable throwable) {
		// This runs before the enable check, so the trace is flagged as failed even when this
		// collector is disabled or the thread has already reported.
		TraceCollector.setException(true);
		if (!INSTANCE.isEnable()) {
			return;
		}
		Boolean value = context.get();

		// A second error on the same thread stops here, so only the first one reaches the span and
		// the stats.
		if (value != null) {
			return;
		}
		String exceptionType;
		// A log error without a throwable is grouped under the type NONE.
		if (throwable == null) {
			exceptionType = "NONE";
		} else {
			exceptionType = throwable.getClass().getName();
		}
		boolean filterLogMessage = AgentConfigManager.isFilterLogMessage();
		if (filterLogMessage) {
			// The whole message is replaced by a fixed mask, and the masked value is what both the
			// span and the stats receive.
			message = filterMsg(message);
		}
		addTraceInfo(exceptionType, longName, logType, message, throwable);
		EXCEPTION_STATS_AGGREGATOR.onError(exceptionType, longName, logType, message, throwable);

		// The flag is set only after recording, so an early return above leaves the thread able to
		// report a later error.
		context.set(Boolean.TRUE);
		TraceCollector.setExceptionType(exceptionType);
	}

	private static Object filterMsg(Object message) {
		return "****";
	}

	private static void addTraceInfo(String exceptionType, String logName, String logType, Object message,
			Throwable throwable) {
		SpanEvent spanEvent = TraceCollector.getSpanEvent();
		if (spanEvent != null) {
			// With logError on, the span itself is marked as an error; otherwise it only records
			// that an error occurred.
			if (ExceptionConfig.isLogError()) {
				spanEvent.setSpanError(true);
			} else {
				spanEvent.setHasError(true);
			}
			spanEvent.setErrorReasons(ErrorType.LOG_ERR.name());
			spanEvent.addTag("exceptionType", exceptionType);
			TraceCollector.addOtelAttribute(ConstantsTrace.AttributeExceptionType.toString(), exceptionType);
			String exceptionMsg;
			// For example, the message "db down" with a throwable whose message is null gives "db
			// down,null".
			if (throwable != null) {
				exceptionMsg = String.valueOf(message) + "," + String.valueOf(throwable.getMessage());
			} else {
				exceptionMsg = String.valueOf(message);
			}
			spanEvent.addTag("exceptionMsg", exceptionMsg, 10000);
			TraceCollector.addOtelAttribute(ConstantsTrace.AttributeExceptionMessage.toString(), exceptionMsg,
					10000);
		}
	}

	/**
	 * Overload for errors logged without a throwable, which are counted under type NONE.
	 */
	public static void onError(String logName, String logtype, Object message) {
		onError(logName, logtype, message, null);
	}

	/**
	 * Removes the flag so that the next onError on this thread is recorded again.
	 */
	public static void clearContext() {
		context.remove();
	}

	public static void setLog4jVersion(String version) {
		LOG_VERSION_AGGREGATOR.setLog4jVersion(version);
	}

	public static void setLog4j2Version(String version) {
		LOG_VERSION_AGGREGATOR.setLog4j2Version(version);
	}

	public static void setCommonLogVersion(String version) {
		LOG_VERSION_AGGREGATOR.setCommonLogVersion(version);
	}

	public static void setLogBackVersion(String version) {
		LOG_VERSION_AGGREGATOR.setLogBackVersion(version);
	}

	public static void setSlf4jApiVersion(String version) {
		LOG_VERSION_AGGREGATOR.setSlf4jApiVersion(version);
	}

	public static void setSlf4j_jdk(String version) {
		LOG_VERSION_AGGREGATOR.setSlf4jJdk(version);
	}

	public static void setSlf4j_jcl(String version) {
		LOG_VERSION_AGGREGATOR.setSlf4jJcl(version);
	}

	public static void setSlf4j_simple(String version) {
		LOG_VERSION_AGGREGATOR.setSlf4jSimple(version);
	}

	public static void setSlf4j_log4j(String version) {
		LOG_VERSION_AGGREGATOR.setSlf4jLog4j(version);
	}

	public String getCollectorName() {
		return COLLECTOR_NAME;
	}

	public void parseParameter(Map<String, String> parameters) {
	}

	public static ExceptionCollector getInstance() {
		return INSTANCE;
	}
}
