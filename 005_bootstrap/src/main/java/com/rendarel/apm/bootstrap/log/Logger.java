package com.rendarel.apm.bootstrap.log;

/**
 * The agent's logger: hands events to LoggerThread's queue and drops them when it is full, so the
 * application never waits for the log.
 */
public class Logger {

    private volatile Level threshold;

    public Logger(Level threshold) {
        this.threshold = threshold;
    }

    public boolean isLoggable(Level level) {
        return level != null && level.intValue() >= threshold.intValue();
    }

    public void setLevel(Level level) {
        if (level != null) {
            this.threshold = level;
        }
    }

    public void log(Level level, String msg) {
        log(level, msg, null);
    }

    public void log(Level level, String msg, Throwable e) {
        if (!isLoggable(level)) {
            return;
        }
        LogFactory.ensureStarted();
        LoggerThread.logQueue.offer(new LogEvent(level, msg, e));
    }

    public void info(String msg) {
        log(Level.INFO, msg);
    }
}
