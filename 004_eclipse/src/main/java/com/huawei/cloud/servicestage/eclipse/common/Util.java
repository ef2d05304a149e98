package com.huawei.cloud.servicestage.eclipse.common;

import com.huawei.cloud.servicestage.eclipse.Activator;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * String helpers, combo entry text and the plug-in's dialogs.
 */
public class Util {

	/**
	 * Null, empty and whitespace-only count as empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Combo text for an id and its label: "label (id)". getEntry reads it back.
	 */
	public static String formatEntry(String key, String value) {
		return value + " (" + key + ")";
	}

	public static String formatEntry(Map.Entry<String, String> entry) {
		return formatEntry(entry.getKey(), entry.getValue());
	}

	/**
	 * The id and label of a text made by formatEntry. Any other text, the empty one included,
	 * is both the id and the label.
	 */
	public static Map.Entry<String, String> getEntry(String formatted) {
		if (formatted != null && formatted.endsWith(")")) {
			int open = formatted.lastIndexOf(" (");
			if (open >= 0) {
				return new AbstractMap.SimpleImmutableEntry<>(formatted.substring(open + 2, formatted.length() - 1),
						formatted.substring(0, open));
			}
		}
		return new AbstractMap.SimpleImmutableEntry<>(formatted, formatted);
	}

	/**
	 * The path of a contract file relative to the repository; a path outside the repository (or
	 * already relative) is returned unchanged.
	 */
	public static String getContractLocalPath(String filePath, String repoPath) {
		if (isEmpty(filePath) || isEmpty(repoPath)) {
			return filePath;
		}
		String repo = new File(repoPath).getAbsolutePath();
		String file = new File(filePath).isAbsolute() ? new File(filePath).getAbsolutePath() : filePath;
		if (file.startsWith(repo + File.separator)) {
			return file.substring(repo.length() + 1);
		}
		return filePath;
	}

	private static void runOnUi(Runnable r) {
		Display display = Display.getDefault();
		if (display.getThread() == Thread.currentThread()) {
			r.run();
		} else {
			display.syncExec(r);
		}
	}

	private static IStatus toStatus(String msg, Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		MultiStatus status = new MultiStatus(Activator.PLUGIN_ID, IStatus.ERROR,
				String.valueOf(e.getMessage() == null ? e.getClass().getName() : e.getMessage()), e);
		for (String line : trace.toString().split("\\R")) {
			status.add(new Status(IStatus.ERROR, Activator.PLUGIN_ID, line.replace("\t", "    ")));
		}
		return status;
	}

	public static void showInfoDialog(String title, String msg, Shell shell) {
		runOnUi(() -> MessageDialog.openInformation(shell, title, msg));
	}

	public static void showErrorDialog(String title, String msg, String reason, Shell shell) {
		runOnUi(() -> ErrorDialog.openError(shell, title, msg,
				new Status(IStatus.ERROR, Activator.PLUGIN_ID, reason)));
	}

	public static void showExceptionDialog(String msg, Shell shell, Exception e) {
		showExceptionDialog("Error", msg, shell, e);
	}

	public static void showExceptionDialog(String title, String msg, Shell shell, Exception e) {
		Logger.exception(msg, e);
		runOnUi(() -> ErrorDialog.openError(shell, title, msg, toStatus(msg, e)));
	}

	/**
	 * Callable from a job or any other worker thread.
	 */
	public static void showJobExceptionDialog(String msg, Shell shell, Exception e) {
		showExceptionDialog(msg, shell, e);
	}

	/**
	 * Callable from a job or any other worker thread.
	 */
	public static void showJobInfoDialog(String title, String msg, Shell shell) {
		showInfoDialog(title, msg, shell);
	}
}
