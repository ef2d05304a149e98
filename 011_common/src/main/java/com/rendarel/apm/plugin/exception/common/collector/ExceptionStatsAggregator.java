/*
 * Keeps one ExceptionStats per combination of exception type, logger class name and log type, and
 * reads the plugin's two switches into ExceptionConfig. ExceptionCollector calls onError after its
 * own checks. The key array built there must match primaryKey and primaryKeyLength in both order
 * and length.
 */
package com.rendarel.apm.plugin.exception.common.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.exception.common.stats.ExceptionConfig;
import com.rendarel.apm.plugin.exception.common.stats.ExceptionStats;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ExceptionStatsAggregator extends MultiPrimaryKeyAggregator<ExceptionStats> {
	static String tag_exceptionType = "exceptionType";
	static String tag_className = "className";
	static String tag_logType = "logType";
	public static final String tag_count = "count";
	public static final String tag_message = "message";
	public static final String tag_stackTrace = "stackTrace";

	public ExceptionStatsAggregator() {
	}

	protected Class<ExceptionStats> getValueType() {
		return ExceptionStats.class;
	}

	protected int primaryKeyLength() {
		return 3;
	}

	/**
	 * Hands the current trace id, then the message and throwable, to the stats entry for this
	 * three-part key.
	 */
	public void onError(String exceptionType, String className, String logType, Object message, Throwable throwable) {
		if (!isEnable) {
			return;
		}
		ExceptionStats stats = getValue(new String[] { exceptionType, className, logType });
		stats.setErrorTraceId(TraceCollector.getTraceId());
		stats.onLog(message, throwable);
	}

	public String getName() {
		return "exception";
	}

	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
		return null;
	}

	public void parseParameters(Map<String, String> parameters) {
		// With no parameters, both switches go back to their defaults: logError true and
		// logPrintTrace false.
		if (parameters == null) {
			ExceptionConfig.setLogError(true);
			ExceptionConfig.setLogPrintTrace(false);
		} else {
			// If a lookup yields null, the ExceptionConfig setter falls back to that switch's
			// default.
			Boolean logError = ParameterParseUtil.getParameterValue(parameters, "logError", Boolean.class);
			ExceptionConfig.setLogError(logError);
			Boolean logPrintTrace = ParameterParseUtil.getParameterValue(parameters, "logPrintTrace",
					Boolean.class);
			ExceptionConfig.setLogPrintTrace(logPrintTrace);
		}
	}

	/**
	 * Tag names, in the same order as the key values built in onError.
	 */
	protected List<String> primaryKey() {
		return Arrays.asList(new String[] { tag_exceptionType, tag_className, tag_logType });
	}
}
