/*
 * Checks how collector parameters reach code. The first test puts collector.Probe keys in
 * AgentSettings and a system property, registers a Probe with a Gauge aggregator, and inspects
 * what each received. The second test feeds ParameterParseUtil text and JSON values. Both touch
 * process-wide state: settings and system properties in the first, the JsonAPI in the second.
 */
package com.rendarel.apm.bootstrap.collector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rendarel.apm.agent.GsonJsonApi;
import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.config.AgentSettings;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Collector parameters: from apm.properties and -D to the collector and its aggregators, and their
 * text and JSON forms.
 */
class CollectorParametersTest {

    /**
     * Records the map it is given; its name gauge makes collector.Probe.gauge.* keys its own.
     */
    static class Gauge extends NonePrimaryKeyAggregator {
        Map<String, String> parameters;

        @Override
        public String getName() {
            return "gauge";
        }

        @Override
        public MonitorDataRow constructItemRow() {
            return new MonitorDataRow();
        }

        @Override
        public void parseParameters(Map<String, String> parameters) {
            this.parameters = parameters;
        }
    }

    /**
     * Records its map; the name Probe selects the collector.Probe. keys.
     */
    static class Probe extends Collector {
        Map<String, String> parameters;

        @Override
        public String getCollectorName() {
            return "Probe";
        }

        @Override
        public void parseParameter(Map<String, String> parameters) {
            this.parameters = parameters;
        }
    }

    @Test
    void settingsAndOverridesReachCollectorAndAggregators() {
        Properties props = new Properties();
        props.setProperty("collector.Probe.range", "[1,2,3,4,5]");
        props.setProperty("collector.Probe.limit", "10");
        props.setProperty("collector.Probe.gauge.enable", "false");
        // Belongs to another collector and must not show up in Probe's map.
        props.setProperty("collector.Other.limit", "99");
        AgentSettings.setProperties(props);
        // The system property overrides the file's 10, as the assertion for 20 shows.
        System.setProperty("collector.Probe.limit", "20");
        try {
            Probe probe = new Probe();
            Gauge gauge = new Gauge();
            probe.addModelAggregator(gauge);
            probe.register();
            assertEquals("20", probe.parameters.get("limit"));
            // The aggregator also sees the collector-level range key.
            assertEquals("[1,2,3,4,5]", gauge.parameters.get("range"));
            assertFalse(probe.parameters.containsKey("collector.Other.limit"));
            assertTrue(probe.isEnable());
            // gauge.enable=false turns off only the aggregator; the collector stays enabled.
            assertFalse(gauge.isEnable());
            assertEquals(gauge, probe.getModelAggregatorMap().get("gauge"));
        } finally {
            // Restores the global state so later tests do not see these values.
            System.clearProperty("collector.Probe.limit");
            AgentSettings.setProperties(null);
        }
    }

    @Test
    void textAndJsonForms() {
        // Bean, list and map forms go through the JsonAPI and give null without one.
        APIService.setJsonApi(new GsonJsonApi());
        Map<String, String> p = new HashMap<String, String>();
        p.put("range", "[10, 20,30]");
        p.put("keys", "a, b");
        p.put("flag", "true");
        // Not an integer, so getInteger returns null for it.
        p.put("count", "x12");
        p.put("stats", "{\"threshold\":7,\"minPerUrl\":2}");
        p.put("list", "[{\"threshold\":1},{\"threshold\":2}]");
        // Holds a nested object and a plain string, showing that parseRawMap keeps the object as
        // JSON text and unquotes the string.
        p.put("map", "{\"a.b\":{\"percentage\":\"5\"},\"c\":\"text\"}");
        assertArrayEquals(new int[] { 10, 20, 30 }, ParameterParseUtil.getParameterValue(p, "range", int[].class));
        assertArrayEquals(new String[] { "a", "b" }, ParameterParseUtil.getParameterValue(p, "keys", String[].class));
        assertTrue(ParameterParseUtil.getBoolean(p, "flag"));
        assertNull(ParameterParseUtil.getInteger(p, "count"));
        assertNull(ParameterParseUtil.getInteger(p, "absent"));
        assertNull(ParameterParseUtil.getInteger(null, "count"));
        assertEquals(7, ParameterParseUtil.getParameterValue(p, "stats", Stats.class).getThreshold());
        List<Stats> list = ParameterParseUtil.getParameterValue(p, "list", List.class, Stats.class);
        assertEquals(2, list.get(1).getThreshold());
        Map<String, String> map = ParameterParseUtil.getParameterValue(p, "map", Map.class, null);
        assertEquals("{\"percentage\":\"5\"}", map.get("a.b"));
        assertEquals("text", map.get("c"));
    }
}
