package com.huawei.cloud.servicestage.eclipse.common;

import com.huawei.cloud.servicestage.eclipse.Activator;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the plug-in's Eclipse log (the workspace ".metadata/.log" and the Error Log view).
 */
public class Logger {

	private static void log(int severity, String msg, Throwable t) {
		if (Platform.isRunning()) {
			ILog log = Platform.getLog(Platform.getBundle(Activator.PLUGIN_ID));
			log.log(new Status(severity, Activator.PLUGIN_ID, msg, t));
		} else {
			System.err.println(msg);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	public static void info(String msg) {
		log(IStatus.INFO, msg, null);
	}

	public static void error(String msg) {
		log(IStatus.ERROR, msg, null);
	}

	public static void exception(Throwable t) {
		log(IStatus.ERROR, String.valueOf(t.getMessage()), t);
	}

	public static void exception(String msg, Throwable t) {
		log(IStatus.ERROR, msg, t);
	}
}
