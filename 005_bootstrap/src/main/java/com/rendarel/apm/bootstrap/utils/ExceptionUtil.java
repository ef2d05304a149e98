/*
 * Renders a throwable's stack trace as text; a null throwable gives an empty string.
 */
package com.rendarel.apm.bootstrap.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /**
     * The printed stack trace; with includeCause false only the throwable's own frames.
     */
    public static String getThrowableStackTrace(Throwable t, boolean includeCause) {
        if (t == null) {
            return "";
        }
        // printStackTrace also writes the Caused by and Suppressed sections.
        if (includeCause) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
        // Gives only the toString line and one tab-indented "at" line per own frame, the same
        // layout printStackTrace uses, without any cause.
        StringBuilder sb = new StringBuilder(t.toString());
        for (StackTraceElement element : t.getStackTrace()) {
            sb.append(System.lineSeparator()).append("\tat ").append(element);
        }
        return sb.toString();
    }
}
