/*
 * Holds two process-wide switches that are set from plugin parameters and read when errors are
 * tagged; a null input restores a switch's default.
 */
package com.rendarel.apm.plugin.exception.common.stats;

public class ExceptionConfig {
	private static boolean logError = true;
	private static boolean logPrintTrace=false;

	/**
	 * Null means true, so errors mark the span unless logError is turned off.
	 */
	public static void setLogError(Boolean logError) {
		if (logError == null) {
			ExceptionConfig.logError = true;
		} else {
			ExceptionConfig.logError = logError;
		}
	}

	public static boolean isLogError() {
		return logError;
	}

	public static boolean isLogPrintTrace() {
		return logPrintTrace;
	}

	public static void setLogPrintTrace(Boolean logPrintTrace) {
		if (logPrintTrace == null) {
			ExceptionConfig.logPrintTrace = false;
		} else {
			ExceptionConfig.logPrintTrace = logPrintTrace;
		}
	}

}
