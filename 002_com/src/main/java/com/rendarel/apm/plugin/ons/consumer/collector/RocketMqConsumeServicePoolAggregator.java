/*
 * Reports one row of queue and thread-pool figures for each consume-message service that
 * RocketMqClientHolder returns, keyed by client id and consumer group. buildRow reads the fields
 * exposed through AttributeAccess and the attribute map. getAllStatus and harvest return a row for
 * every service. getStatus rebuilds the same rows and returns the first one whose clientId and
 * group both match the requested keys. No state is kept between calls, so clear and
 * parseParameters have nothing to reset or read.
 */
package com.rendarel.apm.plugin.ons.consumer.collector;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.ConsumeMessageService;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.ons.RocketMqClientHolder;
import com.rendarel.apm.plugin.ons.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqPidMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * return the values of ConsumeServicePool
 */
public class RocketMqConsumeServicePoolAggregator extends AbstractAggregator {
    @Override
    public List<MonitorDataRow> getAllStatus() {
        List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();

        // Rows are built fresh on every call, so the figures are live snapshots taken at harvest
        // time, not accumulated values.
        List<ConsumeMessageService> serviceList = RocketMqClientHolder.getAllConsumeMessageServices();
        for (ConsumeMessageService service : serviceList) {
            MonitorDataRow row = buildRow(service);
            result.add(row);

        }
        return result;
    }

    /**
     * according the clientId and group type, get status(records)
     *
     * @param primaryKeyMap primaryKeyMap
     * @return status(records)
     */
    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
        String clientId = primaryKeyMap.get("clientId");
        String group = primaryKeyMap.get("group");

        // Both keys are required; a map missing either one yields null rather than matching on a
        // single key.
        if (clientId == null || group == null) {
            return null;
        }

        List<ConsumeMessageService> serviceList = RocketMqClientHolder.getAllConsumeMessageServices();
        for (ConsumeMessageService service : serviceList) {
            MonitorDataRow row = buildRow(service);
            // Rows are compared by value after building, so every service up to the match is fully
            // read even though only one row is returned.
            if (clientId.equals(row.get("clientId")) && group.equals(row.get("group"))) {
                return row;
            }
        }
        return null;
    }

    private MonitorDataRow buildRow(ConsumeMessageService service) {
        MonitorDataRow row = new MonitorDataRow();
        // The casts below rely on this array order: index 0 the push consumer impl, 1 the consume
        // request queue, 2 the consume executor, 3 the group name.
        Object[] attributes = ((AttributeAccess) service).getLopsFileds();
        DefaultMQPushConsumerImpl consumerImp = (DefaultMQPushConsumerImpl) attributes[0];
        String clientId = RocketMqUtils.getClientId(consumerImp);

        String group = (String) attributes[3];

        BlockingQueue<Runnable> consumeRequestQueue = (BlockingQueue<Runnable>) attributes[1];
        ThreadPoolExecutor consumeExecutor = (ThreadPoolExecutor) attributes[2];
        int consumeRequestQueueSize = consumeRequestQueue.size();
        // The maximum is read from the attribute map rather than the field array and may be
        // absent; null is reported as 0.
        Integer maxQueueSize = (Integer) TransformAccessUtils.getFromLopsAttributeMap(service,
                "maxConsumeRequestQueueSize");
        int maxConsumeRequestQueueSize = maxQueueSize == null ? 0 : maxQueueSize.intValue();
        // getActiveCount is an approximate count of threads running tasks, while
        // getMaximumPoolSize is the configured ceiling, so a row such as 3 of 20 shows pool
        // headroom.
        int poolActiveThreadCount = consumeExecutor.getActiveCount();
        int maxConsumingPoolSize = consumeExecutor.getMaximumPoolSize();

        row.put("clientId", clientId);
        row.put("group", group);
        // pid is derived from clientId alone, so services sharing a client id report the same pid.
        row.put("pid", RocketMqPidMapper.getPid(clientId));
        row.put("currentConsumeRequestQueueSize", consumeRequestQueueSize);
        row.put("maxConsumeRequestQueueSize", maxConsumeRequestQueueSize);
        row.put("currentConsumingThreadCount", poolActiveThreadCount);
        row.put("maxConsumingPoolSize", maxConsumingPoolSize);

        return row;
    }

    @Override
    public void clear() {

    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    @Override
    public List<MonitorDataRow> harvest() {
        // Any failure while building rows is logged, and the harvest yields null instead of a
        // partial list.
        try {
            return getAllStatus();
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return null;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> monitorDataRowList) {
        // No grouped view is produced after a harvest.
        return null;
    }

    @Override
    public String getName() {
        return "consumeServicePool";
    }
}
