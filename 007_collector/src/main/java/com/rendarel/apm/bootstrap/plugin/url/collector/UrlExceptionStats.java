/*
 * Holds one running exception count and reports it in two ways: getStatus gives the total, and
 * harvest gives only the increase since the previous harvest that reported one.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;

import java.util.concurrent.atomic.AtomicLong;

public class UrlExceptionStats implements StatsBase {
	private volatile long exceptionCountOld;
	private AtomicLong exceptionCount = new AtomicLong();

	public AtomicLong getExceptionCount() {
		return exceptionCount;
	}

	public void setInvokeCount(AtomicLong exceptionCount) {
		this.exceptionCount = exceptionCount;
	}

	@Override
	public MonitorDataRow getStatus() {
		MonitorDataRow row = new MonitorDataRow();
		row.put("exceptionCount", exceptionCount.get());
		return row;
	}

	/**
	 * Returns null when nothing new has arrived. Example: a count of 12 with old 9 yields a row of
	 * 3 and sets old to 12. A second call with no new exceptions then returns null and leaves old
	 * unchanged.
	 */
	public MonitorDataRow harvest() {
		MonitorDataRow row = new MonitorDataRow();
		final long exceptionCountLong = exceptionCount.get();
		final long newExceptionCount = exceptionCountLong - exceptionCountOld;
		if (newExceptionCount > 0) {
			row.put("exceptionCount", newExceptionCount);
			exceptionCountOld = exceptionCountLong;
			return row;
		}
		return null;
	}

}
