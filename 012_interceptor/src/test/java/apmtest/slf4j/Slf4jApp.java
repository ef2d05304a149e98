/*
 * Prints the trace id as an ENTRY line. While that sampled trace is open it logs an error with an
 * argument and an exception on logger "orders", then logs a plain error after onFinally has closed
 * the trace.
 */
package apmtest.slf4j;

import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs one error with an exception inside a traced request, and one without outside it.
 */
public class Slf4jApp {

    public static void main(String[] args) {
        Logger log = LoggerFactory.getLogger("orders");
        StartTraceRequest request = new StartTraceRequest("apmtest/slf4j/Slf4jApp", "main", null, null, null);
        request.setSampleFilter((source, method) -> true);
        System.out.println("ENTRY " + TraceCollector.onStart(request).getTraceId());
        // The trailing exception is taken as the throwable, not a format argument, so the message
        // becomes "order 7 failed".
        log.error("order {} failed", 7, new IllegalStateException("no stock"));
        TraceCollector.onFinally(200, false);
        log.error("outside");
    }
}
