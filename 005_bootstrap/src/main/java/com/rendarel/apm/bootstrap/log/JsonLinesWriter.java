package com.rendarel.apm.bootstrap.log;

import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.api.JsonAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Where data leaves the agent: one JSON object per line, appended to logs/&lt;name&gt; beside
 * apm.log (metrics.log for harvested rows, trace.log for finished spans). A bounded queue and a
 * daemon thread write the lines; when the queue is full a record is dropped, so callers never wait.
 */
public class JsonLinesWriter {

    private static final Map<String, JsonLinesWriter> WRITERS = new ConcurrentHashMap<String, JsonLinesWriter>();

    private final String fileName;

    private final ArrayBlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(1000);

    private Writer out;

    private JsonLinesWriter(String fileName) {
        this.fileName = fileName;
        Thread thread = new Thread(this::run, "APMWriter-" + fileName);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The writer of logs/&lt;fileName&gt;, made on first use.
     */
    public static JsonLinesWriter get(String fileName) {
        return WRITERS.computeIfAbsent(fileName, JsonLinesWriter::new);
    }

    /**
     * Writes every queued record of every writer now (used at shutdown).
     */
    public static void flushAll() {
        for (JsonLinesWriter writer : WRITERS.values()) {
            writer.flush();
        }
    }

    public void write(Object record) {
        if (record != null) {
            queue.offer(record);
        }
    }

    public void flush() {
        List<Object> pending = new ArrayList<Object>();
        queue.drainTo(pending);
        for (Object record : pending) {
            writeLine(record);
        }
    }

    private void run() {
        while (true) {
            try {
                Object record = queue.poll(1, TimeUnit.SECONDS);
                if (record != null) {
                    writeLine(record);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                // a record that cannot be written is dropped
            }
        }
    }

    private synchronized void writeLine(Object record) {
        JsonAPI json = APIService.getJsonApi();
        if (json == null) {
            return;
        }
        try {
            String line = json.toJSONString(record);
            if (out == null) {
                File dir = new File(LogPathUtils.getLogPath() + "logs");
                dir.mkdirs();
                out = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), true),
                        StandardCharsets.UTF_8);
            }
            out.write(line);
            out.write('\n');
            out.flush();
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.WARNING, "cannot write " + fileName + ": " + t);
        }
    }
}
