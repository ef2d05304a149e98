/*
 * Writes log events to a rolling UTF-8 file on one daemon thread. Producers put LogEvent objects
 * into the shared static queue. run takes them one at a time, writes a timestamp, the level and
 * the message, appends any stack trace, and flushes. When the writer's count passes FILE_SIZE,
 * rollOver shifts the numbered backups and setFile opens a fresh apm.log.
 */
package com.rendarel.apm.bootstrap.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 记录日志的线程
 * 
 */
public class LoggerThread extends Thread {

    /**
     * Number of backups kept beside apm.log, from apm.1.log up to apm.3.log.
     */
    public static final int FILE_COUNT = 3;
    
    
    /**
     * Rollover limit of 20 MiB (20971520). It is checked before each event is written, so a file
     * can go over it by one event.
     */
    public static final int FILE_SIZE = 20 * 1024 * 1024;
    
    
    /**
     * Static, so it is shared by every instance. It holds at most 50 events, and take in run
     * blocks until one arrives.
     */
    protected static final ArrayBlockingQueue<LogEvent> logQueue = new ArrayBlockingQueue<LogEvent>(50);
    
    
    private LogFileWriter fileWriter;
    
    /**
     * rollOver runs before the thread starts, so an existing apm.log becomes apm.1.log and an
     * empty apm.log is opened. The daemon flag lets the JVM exit while this thread waits.
     */
    public LoggerThread() {
        super("APMLoggerThread");
        setDaemon(true);
        rollOver();

    }

    /**
     * The zone is required because an Instant has no calendar fields of its own.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
                                                                        .withZone(ZoneId.systemDefault());

    @Override
    public void run() {

        while (true) {
            try {
                LogEvent logEvent = logQueue.take();
                if (fileWriter.getCount() > FILE_SIZE) {
                    rollOver();
                }
                fileWriter.write(formatter.format(logEvent.getDate().toInstant()) + '['
                                 + logEvent.getLevel().getName() + ']' + logEvent.getMsg());
                fileWriter.write(System.getProperty("line.separator"));

                // The stack trace is printed through a PrintWriter. Its size is then added to the
                // count separately, as the message length plus each frame's text length.
                Throwable e = logEvent.getE();
                if (null != e) {
                    PrintWriter pw = new PrintWriter(fileWriter);
                    e.printStackTrace(pw);
                    if (e.getMessage() != null) {
                        fileWriter.addCount(e.getMessage().length());
                    }
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for (StackTraceElement element : stackTrace) {
                        fileWriter.addCount(element.toString().length());
                    }
                }
                fileWriter.flush();

            } catch (Throwable e) {
                // Any failure, including an interrupt during take, ends the thread, and no further
                // events are written.
                return;
            }
        }

    }

    /**
     * result holds only the outcome of the last file operation, and all exceptions are swallowed.
     */
    private boolean rollOver() {
        boolean result = false;
        try {
            String logFilePath = LogPathUtils.getLogPath() + "logs" + File.separator;
            File fileFolder = new File(logFilePath);
            if (!fileFolder.exists()) {
                result = fileFolder.mkdirs();
            }

            File maxCountFile = new File(logFilePath + "apm." + FILE_COUNT + ".log");
            if (maxCountFile.exists())
                result = maxCountFile.delete();
            File oldFile;
            File newFile;
            // With FILE_COUNT 3, this renames apm.2 to apm.3 and then apm.1 to apm.2, going oldest
            // first so that no file is overwritten.
            for (int i = FILE_COUNT - 1; i > 0; --i) {
                oldFile = new File(logFilePath + "apm." + i + ".log");
                newFile = new File(logFilePath + "apm." + (i + 1) + ".log");
                result = oldFile.renameTo(newFile);
            }


                if (fileWriter != null) {
                    // The current writer is closed before apm.log is renamed to apm.1.log.
                    fileWriter.close();
                }
                oldFile = new File(logFilePath + "apm.log");
                if (oldFile.exists()) {
                    result = oldFile.renameTo(new File(logFilePath + "apm.1.log"));
                }
                setFile(logFilePath + "apm.log");


        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Sets and opens the file where the log output will go. The specified file
     * must be writable.
     * 
     * @param fileName The path to the log file.
     * @throws FileNotFoundException If the value specified for the fileName is
     *             invalid or cannot be written to.
     */
    private void setFile(String fileName) throws FileNotFoundException {

        FileOutputStream ostream = null;

        try {
            // false truncates the file instead of appending to it.
            ostream = new FileOutputStream(fileName, false);
        } catch (FileNotFoundException ex) {
            // On failure, missing parent folders are created and the open is retried once; if
            // there is still no stream, the original exception is rethrown.
            String parentName = new File(fileName).getParent();
            if (parentName != null) {
                File parentDir = new File(parentName);
                if (!parentDir.exists() && parentDir.mkdirs()) {
                    ostream = new FileOutputStream(fileName, false);
                }
            }
            if (ostream == null) {
                throw ex;
            }
        }
        OutputStreamWriter osw = new OutputStreamWriter(ostream, Charset.forName("UTF-8"));
        fileWriter = new LogFileWriter(osw);
    }
}
