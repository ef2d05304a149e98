/*
 * Keeps a process-wide registry of collectors. register configures each collector and its
 * aggregators from the agent settings before adding it. start launches a daemon thread that
 * harvests at a fixed interval, plus a shutdown hook for a last harvest. harvest walks every
 * enabled aggregator and writes its rows, and any extra models it returns, as JSON records through
 * the metrics writer, together with the tags gathered by addTag.
 */
package com.rendarel.apm.bootstrap.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.config.AgentSettings;
import com.rendarel.apm.bootstrap.log.JsonLinesWriter;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the registered collectors: gives each its parameters from the settings
 * (collector.&lt;name&gt;.&lt;key&gt;; collector.&lt;name&gt;.enable=false turns it off) and harvests
 * their aggregators every apm.harvest.interval seconds (default 60) and once more at shutdown. The
 * rows go to logs/metrics.log, one JSON line per model: {time, collector, model, rows}; the tags of
 * the technologies seen go in a line {time, tags}.
 */
public class CollectorManager {

    public static final String METRICS_FILE = "metrics.log";

    /**
     * Copy-on-write, so harvest iterates a snapshot and a collector registered meanwhile causes no
     * concurrent-modification error.
     */
    private static final List<Collector> COLLECTORS = new CopyOnWriteArrayList<Collector>();

    /**
     * Sorted and free of duplicates; it rejects null, hence the check in addTag.
     */
    private static final Set<String> TAGS = new ConcurrentSkipListSet<String>();

    private static volatile Thread harvester;

    public static void addTag(String tag) {
        if (tag != null) {
            TAGS.add(tag);
        }
    }

    public static void register(Collector collector) {
        // A collector equal to one already registered is ignored, so its parameters are read only
        // once.
        if (collector == null || COLLECTORS.contains(collector)) {
            return;
        }
        String name = collector.getCollectorName();
        Map<String, String> parameters = AgentSettings.collectorParameters(name);
        // Only the text false, in any case, disables the collector: a missing enable key or any
        // other value leaves it on.
        boolean enable = !"false".equalsIgnoreCase(parameters.get("enable"));
        collector.setEnable(enable);
        try {
            collector.parseParameter(parameters);
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "parameters of collector " + name, t);
        }
        for (AbstractAggregator aggregator : new ArrayList<AbstractAggregator>(
                collector.getModelAggregatorMap().values())) {
            // An aggregator is on only when its collector is on and its own <aggregator>.enable
            // key is not false, so a disabled collector disables every aggregator.
            aggregator.setEnable(enable
                    && !"false".equalsIgnoreCase(parameters.get(aggregator.getName() + ".enable")));
            try {
                aggregator.parseParameters(parameters);
            } catch (Throwable t) {
                LogFactory.getLogger().log(Level.SEVERE, "parameters of " + name + "/" + aggregator.getName(), t);
            }
        }
        // The collector is added only after its flags and parameters are set, so harvest never
        // sees it half-configured; a parameter error is logged and does not stop registration.
        COLLECTORS.add(collector);
        LogFactory.getLogger().log(Level.INFO, "collector registered: " + name);
    }

    /**
     * Starts the harvest thread and the shutdown harvest (once).
     */
    public static synchronized void start() {
        if (harvester != null) {
            return;
        }
        // The interval is at least one second: a setting of 0 or -5 becomes 1000 ms, and 30
        // becomes 30000 ms.
        final long intervalMillis = Math.max(1, AgentSettings.getLong("apm.harvest.interval", 60)) * 1000L;
        harvester = new Thread(() -> {
            while (true) {
                try {
                    // Sleeping first puts the first harvest one interval after start; an interrupt
                    // ends the thread, and any other error is logged while the loop goes on.
                    Thread.sleep(intervalMillis);
                    harvest();
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable t) {
                    LogFactory.getLogger().log(Level.SEVERE, "harvest failed", t);
                }
            }
        }, "APMHarvester");
        // Daemon, so it does not keep the JVM alive.
        harvester.setDaemon(true);
        harvester.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // The last harvest runs before the writers and the log are flushed, so its rows
                // get written; its errors are ignored so the flushes still happen.
                harvest();
            } catch (Throwable t) {
                // the application is stopping
            }
            JsonLinesWriter.flushAll();
            LogFactory.flush(500);
        }, "APMShutdown"));
    }

    /**
     * One harvest of every enabled collector and aggregator, written to metrics.log.
     */
    public static synchronized void harvest() {
        // One timestamp covers every record of this harvest; the method is synchronized, so the
        // periodic and shutdown harvests never overlap.
        long time = System.currentTimeMillis();
        JsonLinesWriter writer = JsonLinesWriter.get(METRICS_FILE);
        for (Collector collector : COLLECTORS) {
            if (!collector.isEnable()) {
                continue;
            }
            for (AbstractAggregator aggregator : new ArrayList<AbstractAggregator>(
                    collector.getModelAggregatorMap().values())) {
                if (!aggregator.isEnable()) {
                    continue;
                }
                try {
                    List<MonitorDataRow> rows = aggregator.harvest();
                    // afterHarvest receives the rows before anything is written, and each entry it
                    // returns becomes its own model named aggregator.key; for example, sql and
                    // slow give sql.slow.
                    Map<String, List<MonitorDataRow>> extra = aggregator.afterHarvest(rows);
                    write(writer, time, collector.getCollectorName(), aggregator.getName(), rows);
                    if (extra != null) {
                        for (Map.Entry<String, List<MonitorDataRow>> e : extra.entrySet()) {
                            write(writer, time, collector.getCollectorName(),
                                    aggregator.getName() + "." + e.getKey(), e.getValue());
                        }
                    }
                } catch (Throwable t) {
                    // A failing aggregator is logged and the remaining ones still run.
                    LogFactory.getLogger().log(Level.SEVERE,
                            "harvest of " + collector.getCollectorName() + "/" + aggregator.getName(), t);
                }
            }
        }
        // TAGS is not cleared here, so each harvest writes every tag seen so far.
        if (!TAGS.isEmpty()) {
            Map<String, Object> record = new LinkedHashMap<String, Object>();
            record.put("time", time);
            record.put("tags", new ArrayList<String>(TAGS));
            writer.write(record);
        }
    }

    private static void write(JsonLinesWriter writer, long time, String collector, String model,
                              List<MonitorDataRow> rows) {
        // Null or empty rows write no line.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("time", time);
        record.put("collector", collector);
        record.put("model", model);
        record.put("rows", new ArrayList<MonitorDataRow>(rows));
        writer.write(record);
    }
}
