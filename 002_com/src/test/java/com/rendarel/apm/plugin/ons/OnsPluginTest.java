/*
 * Starts an Apache RocketMQ name server and broker in this JVM, then runs OnsApp once for the
 * whole class through AgentRun, with the plugin from target/classes. Both tests then check the
 * spans, metric rows and output of that single run. The topic is created and registered with the
 * name server before the app starts, so its producer and consumer can find a route. The static run
 * result, trace id and combined log text are shared, and the log text is attached to assertion
 * messages for diagnosis.
 */
package com.rendarel.apm.plugin.ons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.ons.OnsApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ONS plugin against an Apache RocketMQ name server and broker run in this JVM on loopback.
 */
class OnsPluginTest {

    /**
     * Created with one read and one write queue, so every message lands in queue 0.
     */
    private static final String TOPIC = "ApmTopic";

    private static NamesrvController nameServer;

    private static BrokerController broker;

    private static Path home;

    private static AgentRun.Result run;

    private static String all;

    private static String traceId;

    @BeforeAll
    static void startBrokerAndRunApp() throws Exception {
        // Without it the in-process name server drops the broker's topic routes.
        System.setProperty("rocketmq.remoting.version", Integer.toString(MQVersion.CURRENT_VERSION));
        // Name server and broker files go under one temporary directory, which stopBroker deletes.
        home = Files.createTempDirectory("rocketmq");
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(home.resolve("kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(home.resolve("namesrv.properties").toString());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        // Each listener gets a port that freePort found free on loopback.
        namesrvNetty.setListenPort(freePort());
        nameServer = new NamesrvController(namesrvConfig, namesrvNetty);
        nameServer.initialize();
        nameServer.start();
        String nameServerAddr = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("apm-broker");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(nameServerAddr);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(freePort());
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(home.resolve("store").toString());
        storeConfig.setStorePathCommitLog(home.resolve("store/commitlog").toString());
        // A 16 MiB commit log file and small index sizes keep the store's files small.
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setMaxHashSlotNum(10000);
        storeConfig.setMaxIndexNum(40000);
        storeConfig.setHaListenPort(freePort());
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        // initialize reports failure through its return value, so the result is asserted.
        assertTrue(broker.initialize(), "broker initialize");
        broker.start();
        // The topic is created directly in the broker, readable and writable.
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(TOPIC, 1, 1, PermName.PERM_READ | PermName.PERM_WRITE));
        // Registers with the name server at once, so the route to the topic exists before the app
        // asks for it.
        broker.registerBrokerAll(true, false, true);

        // user.home points at the temp directory, so anything the app writes under its home
        // directory is deleted with it.
        run = AgentRun.main(OnsApp.class).plugin("target/classes").args(nameServerAddr, TOPIC)
                .jvmArg("-Duser.home=" + home).run();
        // All output plus the trace log, used as the message of later assertions.
        all = run.toString() + "\n--- trace.log\n" + String.join("\n", run.traces());
        assertEquals(0, run.exitCode(), all);
        // The trace id OnsApp printed after ENTRY; substring(6) drops the "ENTRY " prefix.
        traceId = run.output().stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);
    }

    @AfterAll
    static void stopBroker() throws IOException {
        // Null checks cover a setup that failed before these were created.
        if (broker != null) {
            broker.shutdown();
        }
        if (nameServer != null) {
            nameServer.shutdown();
        }
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse order deletes files before the directories that hold them.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * First row whose column equals value; fails with the whole log when none does.
     */
    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + all));
    }

    /** The consume span of the message with this body (told apart by its size). */
    private static Map<String, Object> consumeSpan(String body) throws Exception {
        // "good" and "bad" differ in length (4 and 3 bytes), so msgBytes picks out the span of one
        // message.
        return run.spans().stream().filter(s -> "RocketMqConsumer".equals(s.get("kind"))
                        && ((Map<?, ?>) s.get("tags")).get("msgBytes").equals(String.valueOf(body.length())))
                .findFirst().orElseThrow(() -> new AssertionError("no consume span of " + body + "\n" + all));
    }

    private static Map<?, ?> tags(Map<String, Object> span) {
        return (Map<?, ?>) span.get("tags");
    }

    private static long num(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).longValue();
    }

    /**
     * A send in a traced request becomes a producer span and writes the trace id into the message;
     * the consumer's batch becomes a span that names it; both sides count per client, topic and
     * queue.
     */
    @Test
    void sendAndConsumeBecomeSpansAndMetrics() throws Exception {
        // Both first deliveries arrived within the app's 60-second wait.
        assertTrue(run.output().contains("WAITED true"), all);
        // The consumer read the producing trace id from a message property of the good message.
        assertTrue(run.output().contains("CONSUMED good " + traceId), all);
        Map<String, Object> sent = run.spans().stream().filter(s -> "RocketMqProducer".equals(s.get("kind"))
                && "SEND_OK".equals(tags(s).get("sendResult"))).findFirst().orElseThrow(() -> new AssertionError(all));
        assertEquals(traceId, sent.get("traceId"));
        assertEquals(TOPIC, tags(sent).get("topic"));
        // The broker address tag is the broker's loopback address and listen port.
        assertEquals("127.0.0.1:" + broker.getNettyServerConfig().getListenPort(), tags(sent).get("brokerAddr"), all);

        Map<String, Object> consumed = consumeSpan("good");
        // The consume span names the producing trace through its produce-traceid tag.
        assertEquals(traceId, tags(consumed).get("produce-traceid"), all);
        assertEquals(TOPIC, tags(consumed).get("topic"));
        assertEquals(200, num(consumed, "code"));

        Map<String, Object> topicRow = find(run.rows("RocketMqProducer", "topic"), "topic", TOPIC);
        assertEquals("apm_producer_group", topicRow.get("group"));
        // All three sends count as calls; a failed call adds no messages, so only the two that
        // succeeded make msgCount 2.
        assertEquals(3, num(topicRow, "invokeCount"), all);
        assertEquals(2, num(topicRow, "msgCount"), all);
        // The queue string is topic_broker_queueId, and queue 0 is the topic's only queue.
        assertEquals("ApmTopic_apm-broker_0", find(run.rows("RocketMqProducer", "queue"), "group", "apm_producer_group").get("queue"));
        Map<String, Object> consumeRow = find(run.rows("RocketMqConsumer", "consume"), "topic", TOPIC);
        assertEquals("apm_consumer_group", consumeRow.get("group"));
        // Expects one consumed batch for each of the two messages.
        assertEquals(2, num(consumeRow, "invokeCount"), all);
        assertTrue(run.tags().contains("RocketMqProducer") && run.tags().contains("RocketMqConsumer"), all);
    }

    /**
     * A send the broker refuses and a batch whose listener throws are counted as errors, with
     * their exceptions, and end failed spans.
     */
    @Test
    void refusedSendAndFailedConsumeAreErrors() throws Exception {
        assertTrue(run.output().stream().anyMatch(l -> l.startsWith("REFUSED ")), all);
        Map<String, Object> refused = run.spans().stream().filter(s -> "RocketMqProducer".equals(s.get("kind"))
                && Boolean.TRUE.equals(s.get("spanError"))).findFirst().orElseThrow(() -> new AssertionError(all));
        assertEquals(traceId, refused.get("traceId"));
        // The refused send is the only failed send, hence errorCount 1.
        assertEquals(1, num(find(run.rows("RocketMqProducer", "topic"), "topic", TOPIC), "errorCount"), all);
        assertTrue(run.rows("RocketMqProducer", "exception").stream()
                .anyMatch(r -> String.valueOf(r.get("exceptionType")).endsWith("MQBrokerException")), all);

        Map<String, Object> failed = consumeSpan("bad");
        // The failed batch ends with code 500, where the good one ended with 200.
        assertEquals(500, num(failed, "code"), all);
        assertEquals(Boolean.TRUE, failed.get("spanError"), all);
        assertEquals("false", tags(failed).get("isSuccess"));
        assertEquals(1, num(find(run.rows("RocketMqConsumer", "consume"), "topic", TOPIC), "errorCount"), all);
        // The listener's exception is recorded with the type and message it was thrown with in
        // OnsApp.
        Map<String, Object> exception = find(run.rows("RocketMqConsumer", "exception"), "exceptionType",
                "java.lang.IllegalStateException");
        assertEquals("cannot handle bad", exception.get("message"));
    }
}
