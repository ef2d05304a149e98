package com.rendarel.apm.bootstrap.transaction;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Business transactions: the entry request of a call chain names the transaction
 * ("GET /orders"), the name travels downstream in the TXNANE_ID header, and every hop between
 * two environments is counted under each transaction name the thread carries.
 */
public class TransactionCollector extends Collector {

    private static final ThreadLocal<List<String>> TX_NAME = new ThreadLocal<List<String>>();

    /**
     * Made on first use, so the collector registers only in agents that see transactions.
     */
    private static final class Holder {
        static final TransactionAggregator AGGREGATOR = new TransactionAggregator();

        static final TransactionCollector INSTANCE = new TransactionCollector();

        static {
            INSTANCE.addModelAggregator(AGGREGATOR);
            INSTANCE.register();
        }
    }

    public static List<String> getTxName() {
        return TX_NAME.get();
    }

    public static void setTxName(List<String> txName) {
        TX_NAME.set(txName);
    }

    public static void clear() {
        TX_NAME.remove();
    }

    /**
     * The thread's transactions are those the caller sent (comma separated); a request that came
     * with none starts its own, named by method and url.
     */
    public static void generateTxList(String txHeader, String url, String httpMethod) {
        List<String> txList = new ArrayList<String>();
        if (!StringUtils.isBlank(txHeader)) {
            for (String name : txHeader.split(",")) {
                if (!StringUtils.isBlank(name)) {
                    txList.add(name.trim());
                }
            }
        } else if (url != null) {
            txList.add(httpMethod == null ? url : httpMethod + " " + url);
        }
        TX_NAME.set(txList.isEmpty() ? null : txList);
    }

    /**
     * Counts one hop from fromEnvId to toEnvId that took nanos, under every name of txName.
     */
    public static void collect(long nanos, boolean error, String fromEnvId, String toEnvId, List<String> txName,
                               String type) {
        if (txName == null || txName.isEmpty()) {
            return;
        }
        for (String name : txName) {
            TransactionStats stats = Holder.AGGREGATOR.getValue(name, String.valueOf(fromEnvId),
                    String.valueOf(toEnvId), type);
            stats.onCollect(nanos, error);
        }
    }

    @Override
    public String getCollectorName() {
        return "Transaction";
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
    }

    public static class TransactionStats extends DefaultSectionStats {

        void onCollect(long nanos, boolean error) {
            onFinallyNoRunningCount(nanos);
            if (error) {
                errorCount.incrementAndGet();
            }
        }
    }

    static class TransactionAggregator extends MultiPrimaryKeyAggregator<TransactionStats> {

        @Override
        public String getName() {
            return "transaction";
        }

        @Override
        protected Class<TransactionStats> getValueType() {
            return TransactionStats.class;
        }

        @Override
        protected int primaryKeyLength() {
            return 4;
        }

        @Override
        protected List<String> primaryKey() {
            return Arrays.asList("txName", "from", "to", "type");
        }
    }
}
