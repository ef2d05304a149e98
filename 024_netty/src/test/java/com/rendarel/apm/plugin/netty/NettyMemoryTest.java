package com.rendarel.apm.plugin.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.netty.NettyApp;
import com.rendarel.apm.testsupport.AgentRun;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

class NettyMemoryTest {

    /**
     * An application's direct buffers show up as the Netty memory gauge in metrics.log.
     */
    @Test
    void directMemoryGaugeUnderTheAgent() throws Exception {
        AgentRun.Result r = AgentRun.main(NettyApp.class).plugin("target/classes").run();
        assertEquals(0, r.exitCode(), r.toString());
        List<Map<String, Object>> rows = r.rows("Netty", "memory");
        assertEquals(1, rows.size(), r.toString());
        Map<String, Object> row = rows.get(0);
        // the unpooled buffer alone is 4096 bytes; the pooled one adds its arena's chunk
        assertTrue(((Number) row.get("directMemoryUsage")).longValue() > 4096, r.toString());
        assertTrue(((Number) row.get("maxDirectMemory")).longValue() > 0, r.toString());
        assertTrue(r.tags().contains("Netty"), r.toString());
    }
}
