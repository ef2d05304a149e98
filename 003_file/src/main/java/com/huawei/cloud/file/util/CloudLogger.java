package com.huawei.cloud.file.util;

import android.util.Log;

public class CloudLogger {
    /** TAG. */
    private static String TAG = "cloudSDK";
    /**
     * The version string appears in both the tag and every message prefix.
     */
    private static final String logPrefix = TAG + "[" + "1.0.2" + "]";
    private static String sourceTag = "";

    /**
     * debug
     * @param msg 日志信息
     */
    public static void debug(String msg) {
        // Depth 2 skips printLog and debug, so the file and line shown are the caller's.
        printLog(Log.DEBUG, logPrefix, msg, null, 2);
    }
    
    /**
     * error
     * @param msg 日志信息
     * @param tr tr
     */
    public static void error(String msg, Throwable tr) {
        printLog(Log.ERROR, logPrefix, msg, tr, 2);
    }
    
    /**
     * 获取堆栈信息
     * @param tr tr
     * @return 堆栈
     */
    public static String stackTraceOf(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * 打印日志并追加日志行号
     * @param level  log level
     * @param tag  log tag
     * @param msg  log msg
     * @param tr  throwable
     * @param callStackDeep call stack deep
     */
    private static synchronized void printLog(int level, String tag, String msg, Throwable tr, int callStackDeep) {
        // Logging is gated on the bare TAG, while printing uses logPrefix as the tag.
        if (!Log.isLoggable(TAG, level)) {
            return;
        }

        // The message is prefixed with the version, the thread name and the thread id, for example
        // "[1.0.2|main-1]:msg".
        msg = new StringBuffer().append("[").append("1.0.2").append("|")
                .append(Thread.currentThread().getName()).append("-")
                .append(Thread.currentThread().getId()).append("]:").append(msg).toString();

        StringBuffer sourceFile = new StringBuffer();
        // 添加行号，类名
        StackTraceElement[] stInfos = (new Throwable()).getStackTrace();
        // If the stack is shallower than the requested depth, "unknown source" is appended
        // instead.
        if (stInfos.length > callStackDeep) {
            sourceFile.append("(").append(sourceTag).append("/").append(stInfos[callStackDeep].getFileName())
                    .append(":").append(stInfos[callStackDeep].getLineNumber()).append(")");
        } else {
            sourceFile.append("(").append(sourceTag).append("/unknown source)");
        }
        msg = msg + sourceFile;

        if (tr != null) {
            msg = msg + '\n' + stackTraceOf(tr);
        }
        Log.println(level, tag, msg);
    }

}
