package com.rendarel.apm.plugin.url.utils;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

public class LogUtils {
	/**
	 * 带线程名输出错误日志
	 */
	public static void logErrorWithThreadName(Level level, String msg, Throwable e) {
		LogFactory.getLogger().log(level, addThreadName(msg), e);
	}

	/**
	 * 带线程名输出过程日志
	 */
	public static void logWithThreadName(Level level, String msg) {
		LogFactory.getLogger().log(level, addThreadName(msg));
	}
	
	private static String addThreadName(String msg) {
		// Null or empty messages are returned unchanged, with no thread-name prefix.
		if(msg == null || msg.isEmpty() ) {
			return msg;
		}
		// Thread "main" with message "start" gives "main - start".
		msg = Thread.currentThread().getName() + " - " + msg;
		return msg;
	}
}
