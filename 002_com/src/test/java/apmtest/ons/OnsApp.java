/*
 * Drives the ONS client end to end for the plugin test. It starts a push consumer, then a
 * producer, and inside one trace started by hand sends two messages plus one the broker refuses.
 * It then waits for the consumer. Its stdout lines (ENTRY, SENT, REFUSED, CONSUMED, WAITED) are
 * what the test reads to match spans and metrics against the trace id.
 */
package apmtest.ons;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageExt;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A producer and a push consumer of the ONS client's RocketMQ classes, against the name server
 * given as args[0] and topic args[1]. Inside one traced request it sends "good", "bad" (the
 * listener throws on it) and a message the broker refuses (oversized properties).
 */
public class OnsApp {

    public static void main(String[] args) throws Exception {
        String nameServer = args[0];
        String topic = args[1];
        // Counts down once per message on its first delivery only, so "good" and "bad" release it
        // even if "bad" is redelivered.
        CountDownLatch consumed = new CountDownLatch(2);

        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("apm_consumer_group");
        consumer.setNamesrvAddr(nameServer);
        consumer.setVipChannelEnabled(false);
        // Starting from the first offset means messages already stored in the queue are delivered
        // too.
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(topic, "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            for (MessageExt msg : msgs) {
                String body = new String(msg.getBody(), StandardCharsets.UTF_8);
                // Redeliveries of "bad" (reconsumeTimes above 0) are neither printed nor counted
                // again.
                if (msg.getReconsumeTimes() == 0) {
                    System.out.println("CONSUMED " + body + " " + msg.getProperties().get("rendaRelTraceId"));
                    consumed.countDown();
                }
                if ("bad".equals(body)) {
                    // Throwing from the listener is the failed consume the test expects to see as
                    // a failed span and an IllegalStateException row.
                    throw new IllegalStateException("cannot handle " + body);
                }
            }
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();

        DefaultMQProducer producer = new DefaultMQProducer("apm_producer_group");
        producer.setNamesrvAddr(nameServer);
        producer.setVipChannelEnabled(false);
        producer.start();

        StartTraceRequest request = new StartTraceRequest("apmtest/ons/OnsApp", "main", null, null, null);
        // A filter that always samples, so the entry trace exists whatever the global sampling
        // rate is.
        request.setSampleFilter((source, method) -> true);
        SpanEvent entry = TraceCollector.onStart(request);
        System.out.println("ENTRY " + entry.getTraceId());
        for (String body : new String[] {"good", "bad"}) {
            SendResult result = producer.send(new Message(topic, "TagA", body.getBytes(StandardCharsets.UTF_8)));
            System.out.println("SENT " + body + " " + result.getSendStatus());
        }
        Message refused = new Message(topic, "TagA", "huge".getBytes(StandardCharsets.UTF_8));
        // A property value of Short.MAX_VALUE characters makes the message's properties too large,
        // so this send fails inside the traced request.
        char[] value = new char[Short.MAX_VALUE];
        Arrays.fill(value, 'x');
        refused.putUserProperty("huge", new String(value));
        try {
            producer.send(refused);
        } catch (Exception e) {
            System.out.println("REFUSED " + e.getClass().getName());
        }
        // The trace is closed before waiting, so all three sends belong to it while consumption
        // happens outside it.
        TraceCollector.onFinally(200, false);

        System.out.println("WAITED " + consumed.await(60, TimeUnit.SECONDS));
        producer.shutdown();
        consumer.shutdown();
    }
}
