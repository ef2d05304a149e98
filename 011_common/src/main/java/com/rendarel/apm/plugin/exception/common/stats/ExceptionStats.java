package com.rendarel.apm.plugin.exception.common.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.utils.ExceptionUtil;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionStatsAggregator;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Error log calls of one (exception type, logger, log type): how many, and the message, stack
 * trace and trace id of the latest.
 */
public class ExceptionStats implements StatsBase {
	private final AtomicLong count = new AtomicLong();
	private long countOld;
	private volatile String message;
	private volatile String stackTrace;
	private volatile String errorTraceId;

	public void setErrorTraceId(String errorTraceId) {
		this.errorTraceId = errorTraceId;
	}

	public void onLog(Object message, Throwable throwable) {
		this.message = message == null ? null : String.valueOf(message);
		this.stackTrace = throwable == null ? null : ExceptionUtil.getThrowableStackTrace(throwable, true);
		count.incrementAndGet();
	}

	public MonitorDataRow getStatus() {
		return row(count.get());
	}

	/**
	 * The calls since the last harvest, or null when none.
	 */
	public synchronized MonitorDataRow harvest() {
		long now = count.get();
		if (now == countOld) {
			return null;
		}
		MonitorDataRow row = row(now - countOld);
		countOld = now;
		return row;
	}

	private MonitorDataRow row(long calls) {
		MonitorDataRow row = new MonitorDataRow();
		row.put(ExceptionStatsAggregator.tag_count, calls);
		row.put(ExceptionStatsAggregator.tag_message, message);
		row.put(ExceptionStatsAggregator.tag_stackTrace, stackTrace);
		row.put("errorTraceId", errorTraceId);
		return row;
	}
}
