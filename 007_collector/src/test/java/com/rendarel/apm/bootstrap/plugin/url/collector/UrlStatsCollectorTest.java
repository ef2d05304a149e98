/*
 * Checks that a throwable reported during a request makes onFinally return true even when the
 * status is 200, and that the mark lasts for only one request.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UrlStatsCollectorTest {

    @Test
    void exceptionDuringRequestMarksItFailed() {
        UrlStatsCollector.onStart("/orders", "GET", null);
        UrlStatsCollector.onThrowable(new IllegalStateException("boom"));
        assertTrue(UrlStatsCollector.onFinally(200, null, "/orders", false, null));

        // A new onStart for the same thread starts without the earlier failure mark.
        UrlStatsCollector.onStart("/orders", "GET", null);
        assertFalse(UrlStatsCollector.onFinally(200, null, "/orders", false, null), "flag cleared with the request");
    }
}
