package com.rendarel.apm.bootstrap.log;

/**
 * Gives the agent's one Logger (threshold from apm.log.level, default INFO) and starts the thread
 * that writes logs/apm.log on the first event.
 */
public class LogFactory {

    private static final Logger LOGGER = new Logger(levelFromProperty());

    private static volatile boolean started;

    public static Logger getLogger() {
        return LOGGER;
    }

    public static void log(Throwable e) {
        LOGGER.log(Level.SEVERE, String.valueOf(e), e);
    }

    /**
     * Waits up to timeoutMillis for queued events to be taken by the log thread (used at shutdown).
     */
    public static void flush(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (started && !LoggerThread.logQueue.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            if (started) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void ensureStarted() {
        if (started) {
            return;
        }
        synchronized (LogFactory.class) {
            if (!started) {
                started = true;
                try {
                    new LoggerThread().start();
                } catch (Throwable t) {
                    // no log file: events stay queued and are dropped once the queue is full
                }
            }
        }
    }

    private static Level levelFromProperty() {
        Level level = Level.parse(System.getProperty("apm.log.level"));
        return level == null ? Level.INFO : level;
    }
}
