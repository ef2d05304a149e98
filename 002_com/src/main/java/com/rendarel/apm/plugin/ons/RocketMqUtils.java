/*
 * Helpers for the RocketMQ plugin. They resolve client ids, count messages in a send, and turn a
 * list of consumed messages into summary strings or totals. They also carry a trace id in message
 * properties. The string builders join values and stop once the text reaches TRUNCATE_LIMIT,
 * adding "..." at that point. setMsgTraceId writes the current span's trace id into a message, and
 * getMsgTraceId and getMsgsTraceId read it back.
 */
package com.rendarel.apm.plugin.ons;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.DefaultLitePullConsumer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultLitePullConsumerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageBatch;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageExt;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import java.util.List;
import java.util.Map;

/**
 * RocketMQ插件的工具类
 *
 */
public class RocketMqUtils {
    /**
     * Each builder checks this length only after appending, so a result can pass the limit by one
     * item plus the three-character "...".
     */
    public static final int TRUNCATE_LIMIT = 1000;

    /**
     * Field 0 of the exposed fields is the config object and field 1 is the MQClientInstance. A
     * "reformattedClientId" stored in the config's attribute map takes priority. Only when that
     * entry is null does the client instance's own id get used.
     */
    public static String getClientId(DefaultMQProducerImpl producerImpl) {
        Object[] attributes = ((AttributeAccess) producerImpl).getLopsFileds();
        DefaultMQProducer clientConfig = (DefaultMQProducer) attributes[0];
        MQClientInstance clientInstance = (MQClientInstance) attributes[1];
        String clientId = (String) TransformAccessUtils
                .getFromLopsAttributeMap(clientConfig, "reformattedClientId");
        if (clientId == null) {
            clientId = clientInstance.getClientId();
        }
        return clientId;
    }

    /**
     * Same lookup as the producer overload, applied to a push consumer's fields.
     */
    public static String getClientId(DefaultMQPushConsumerImpl consumerImpl) {
        Object[] attributes = ((AttributeAccess) consumerImpl).getLopsFileds();
        DefaultMQPushConsumer clientConfig = (DefaultMQPushConsumer) attributes[0];
        MQClientInstance clientInstance = (MQClientInstance) attributes[1];
        String clientId = (String) TransformAccessUtils
                .getFromLopsAttributeMap(clientConfig, "reformattedClientId");
        if (clientId == null) {
            clientId = clientInstance.getClientId();
        }
        return clientId;
    }

    /**
     * Same lookup, applied to a pull consumer's fields.
     */
    public static String getClientId(DefaultMQPullConsumerImpl consumerImpl) {
        Object[] attributes = ((AttributeAccess) consumerImpl).getLopsFileds();
        DefaultMQPullConsumer clientConfig = (DefaultMQPullConsumer) attributes[0];
        MQClientInstance clientInstance = (MQClientInstance) attributes[1];
        String clientId = (String) TransformAccessUtils
                .getFromLopsAttributeMap(clientConfig, "reformattedClientId");
        if (clientId == null) {
            clientId = clientInstance.getClientId();
        }
        return clientId;
    }

    /**
     * Same lookup, applied to a lite pull consumer's fields.
     */
    public static String getClientId(DefaultLitePullConsumerImpl consumerImpl) {
        Object[] attributes = ((AttributeAccess) consumerImpl).getLopsFileds();
        DefaultLitePullConsumer clientConfig = (DefaultLitePullConsumer) attributes[0];
        MQClientInstance clientInstance = (MQClientInstance) attributes[1];
        String clientId = (String) TransformAccessUtils
                .getFromLopsAttributeMap(clientConfig, "reformattedClientId");
        if (clientId == null) {
            clientId = clientInstance.getClientId();
        }
        return clientId;
    }

    /**
     * Returns 0 for null and 1 for a single message. For a MessageBatch it returns the size of the
     * wrapped list from field 0, and a batch whose list is null still counts as 1.
     */
    public static int getMessageCount(Message message) {
        if (message == null) {
            return 0;
        }

        int count = 1;
        if (message instanceof MessageBatch) {
            AttributeAccess attributeAccess = (AttributeAccess) message;
            List<Message> messageList = (List<Message>) attributeAccess.getLopsFileds()[0];
            if (null != messageList) {
                count = messageList.size();
            }
        }
        return count;
    }

    /**
     * For example, topic "T", broker "b1" and queue 3 give "T_b1_3".
     */
    public static String constructQueueFromMq(MessageQueue mq) {
        return mq.getTopic() + '_' + mq.getBrokerName() + '_' + mq.getQueueId();
    }

    /**
     * Ids are joined with "; ". A null or empty list gives the placeholder "No msg detected"
     * rather than an empty string. With 32-character ids the length after n ids is 32 + 34(n-1):
     * 29 ids reach 984 and 30 reach 1018, so 30 ids are kept and then "..." is appended.
     */
    public static String getMsgIds(List<MessageExt> msgList) {
        if (msgList == null || msgList.size() == 0) {
            return "No msg detected";
        }

        StringBuilder sb = new StringBuilder();
        for (MessageExt msg : msgList) {
            String msgId = msg.getMsgId();
            if (sb.length() == 0) {
                sb.append(msgId);
            } else {
                sb.append("; ").append(msgId);
            }
            if (sb.length() >= TRUNCATE_LIMIT) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Same joining and truncation as getMsgIds, applied to each message's queue offset.
     */
    public static String getQueueOffsets(List<MessageExt> msgList) {
        if (msgList == null || msgList.size() == 0) {
            return "No msg detected";
        }

        StringBuilder sb = new StringBuilder();
        for (MessageExt msg : msgList) {
            long queueOffset = msg.getQueueOffset();
            if (sb.length() == 0) {
                sb.append(queueOffset);
            } else {
                sb.append("; ").append(queueOffset);
            }
            if (sb.length() >= TRUNCATE_LIMIT) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Same joining as getMsgIds. A message with null tags appears as the text "null", since
     * StringBuilder appends a null String that way.
     */
    public static String getTags(List<MessageExt> msgList) {
        if (msgList == null || msgList.size() == 0) {
            return "No msg detected";
        }

        StringBuilder sb = new StringBuilder();
        for (MessageExt msg : msgList) {
            String tags = msg.getTags();
            if (sb.length() == 0) {
                sb.append(tags);
            } else {
                sb.append("; ").append(tags);
            }
            if (sb.length() >= TRUNCATE_LIMIT) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    public static int getMsgCount(List<MessageExt> msgList) {
        if (msgList == null) {
            return 0;
        }
        return msgList.size();
    }

    /**
     * Sums the body lengths of all messages into an int. A null list gives 0.
     */
    public static int getMsgBytes(List<MessageExt> msgList) {
        if (msgList == null) {
            return 0;
        }

        int msgBytes = 0;
        for (MessageExt msg : msgList) {
            msgBytes += msg.getBody().length;
        }
        return msgBytes;
    }

    public static String getBrokerAddresses(List<MessageExt> msgList) {
        if (msgList == null || msgList.size() == 0) {
            return "No msg detected";
        }

        return msgList.get(0).getStoreHost().toString().replace("/", "");
    }

    /**
     * Builds a comma-joined entry per message: the numeric value of "__STARTDELIVERTIME", or
     * "None" when it is absent or unparsable. For example, one message with "500" and one without
     * the property give "500,None". The result is null unless at least one message had a parsed
     * value, so an empty list also gives null.
     */
    public static String getDeliverTimeDiffs(List<MessageExt> msgList) {
        if (msgList == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        String deliverTimeType;
        boolean containsStartDeliverTime = false;

        for (MessageExt msg : msgList) {
            // Using -1 to mean "no value" is unambiguous, because only digit strings are parsed
            // and they never yield a negative number.
            long startDeliverTime = -1;
            Map<String, String> properties = msg.getProperties();
            if (properties.containsKey("__STARTDELIVERTIME")) {
                String startDeliverTimeString = properties.get("__STARTDELIVERTIME");
                // The pattern also accepts an empty string, and digit strings can overflow a long.
                // In both cases parseLong throws, the error is logged at FINE, and the value stays
                // -1.
                if (startDeliverTimeString.matches("\\d*")) {
                    try {
                        startDeliverTime = Long.parseLong(startDeliverTimeString);
                    } catch (NumberFormatException e) {
                        LogFactory.getLogger().log(Level.FINE, "Unexpected DeliverTime type.", e);
                    }
                }
            }

            deliverTimeType = "None";
            if (startDeliverTime != -1) {
                containsStartDeliverTime = true;
                deliverTimeType = String.valueOf(startDeliverTime);
            }

            if (sb.length() == 0) {
                sb.append(deliverTimeType);
            } else {
                sb.append(",").append(deliverTimeType);
            }

            if (sb.length() >= TRUNCATE_LIMIT) {
                sb.append("...");
                break;
            }
        }

        if (!containsStartDeliverTime) {
            return null;
        }

        return sb.toString();
    }

    /**
     * Returns the total of all messages' reconsume counts, not the largest single count.
     */
    public static int getReconsumeTimes(List<MessageExt> msgList) {
        if (msgList == null) {
            return 0;
        }

        int totalReconsumeTimes = 0;
        for (MessageExt msg : msgList) {
            int reconsumeTimes = msg.getReconsumeTimes();
            totalReconsumeTimes += reconsumeTimes;
        }
        return totalReconsumeTimes;
    }

    /**
     * Does nothing when there is no current span. An existing "rendaRelTraceId" property is never
     * overwritten, so the first trace id written stays on the message.
     */
    public static void setMsgTraceId(Message message) {
        if (message == null) {
            return;
        }

        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        if (spanEvent != null) {
            Map<String, String> properties = message.getProperties();
            if (!properties.containsKey("rendaRelTraceId")) {
                properties.put("rendaRelTraceId", spanEvent.getTraceId());
            }
        }
    }

    /**
     * Returns null for a null message or when the property is missing.
     */
    public static String getMsgTraceId(Message message) {
        if (message == null) {
            return null;
        }

        Map<String, String> properties = message.getProperties();
        if (properties.containsKey("rendaRelTraceId")) {
            return properties.get("rendaRelTraceId");
        }
        return null;
    }

    /**
     * Joins the trace ids it finds with commas and skips messages that carry none. Returns null
     * for a null or empty list, or when no message has an id.
     */
    public static String getMsgsTraceId(List<? extends Message> messageList) {
        if (messageList == null || messageList.size() == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (Message message : messageList) {
            String traceId = getMsgTraceId(message);
            if (traceId != null) {
                if (builder.length() == 0) {
                    builder.append(traceId);
                } else {
                    builder.append(",").append(traceId);
                }
            }
            if (builder.length() >= TRUNCATE_LIMIT) {
                builder.append("...");
                break;
            }
        }

        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();

    }

    /**
     * A Long is returned as is and an Integer is widened. Any other value, including null or a
     * Double, gives 0.
     */
    public static long getLongValElseZero(MonitorDataRow row, String key) {
        Object val = row.get(key);
        if (val instanceof Long) {
            return (Long) val;
        } else if (val instanceof Integer) {
            return (Integer) val;
        } else {
            return 0;
        }
    }

}
