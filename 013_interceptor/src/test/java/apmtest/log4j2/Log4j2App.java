/*
 * Prints the trace id of a sampled request, then builds a Log4jLogEvent by hand and prints its
 * apm-traceid context value. Next it logs a warning and a parameterized error carrying an
 * IOException on logger "payments". Finally it closes the trace and logs one more error, and
 * Log4j2PluginTest checks each printed line.
 */
package apmtest.log4j2;

import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.SortedArrayStringMap;

/**
 * Inside a traced request: makes a log event, logs a warning and an error; then logs an error
 * outside it.
 */
public class Log4j2App {

    public static void main(String[] args) {
        Logger log = LogManager.getLogger("payments");
        StartTraceRequest request = new StartTraceRequest("apmtest/log4j2/Log4j2App", "main", null, null, null);
        request.setSampleFilter((source, method) -> true);
        System.out.println("ENTRY " + TraceCollector.onStart(request).getTraceId());
        // Supplies an empty SortedArrayStringMap as context data, so the event has a map from
        // which apm-traceid can be read.
        Log4jLogEvent event = Log4jLogEvent.newBuilder().setContextData(new SortedArrayStringMap())
                .setMessage(new SimpleMessage("made by hand")).build();
        System.out.println("EVENT " + event.getContextData().getValue("apm-traceid"));
        // A warning is not an error: the test finds the trace id on its output line but expects no
        // exception row for it.
        log.warn("slow gateway");
        log.error("payment {} failed", 9, new java.io.IOException("gateway down"));
        TraceCollector.onFinally(200, false);
        // Logged after onFinally, so its output line carries an empty trace id and its row has no
        // errorTraceId.
        log.error("after the request");
    }
}
