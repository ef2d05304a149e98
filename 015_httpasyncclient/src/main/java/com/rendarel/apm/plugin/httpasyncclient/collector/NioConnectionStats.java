/*
 * Turns a System.nanoTime() start reading into elapsed nanoseconds before passing it to the
 * parent's onFinally, and lets callers raise the error count.
 */
package com.rendarel.apm.plugin.httpasyncclient.collector;

import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

public class NioConnectionStats extends DefaultSectionStats{


	@Override
	public boolean onFinally(long begin) {
		return super.onFinally(System.nanoTime()-begin);
	}
	
	public void incrementErrorCount() {
		errorCount.incrementAndGet();
	}
	
}
