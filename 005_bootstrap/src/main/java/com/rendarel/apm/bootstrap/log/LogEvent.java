package com.rendarel.apm.bootstrap.log;

import java.util.Date;

/**
 * One line for LoggerThread: when, how severe, the text and an optional throwable.
 */
public class LogEvent {

    private final Date date;

    private final Level level;

    private final String msg;

    private final Throwable e;

    public LogEvent(Level level, String msg, Throwable e) {
        this.date = new Date();
        this.level = level;
        this.msg = msg;
        this.e = e;
    }

    public Date getDate() {
        return date;
    }

    public Level getLevel() {
        return level;
    }

    public String getMsg() {
        return msg;
    }

    public Throwable getE() {
        return e;
    }
}
