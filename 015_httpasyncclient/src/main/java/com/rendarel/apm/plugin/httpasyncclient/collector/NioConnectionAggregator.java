/*
 * Keeps call statistics per method identifier, with "route" as the key column. It also holds two
 * settings read from parameters: a time-span threshold and whether to record pool info. Calls pair
 * onStart with a later onFinally and, on failure, onError. All three do nothing while aggregation
 * is disabled.
 */
package com.rendarel.apm.plugin.httpasyncclient.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.Map;

public class NioConnectionAggregator extends
        SinglePrimaryKeyAggregator<NioConnectionStats> {

    private static final String NIO_CONNECTION = "connection";

    private int timeSpanThreshold = 1;
    
    private boolean getPoolInfo = false;

    private static final String TIME_SPAN_THRESHOLD = "TimeSpanThreshold";

    private static final String GET_POOL_INFO = "GetPoolInfo";

    private static final String ROUTE = "route";

    @Override
    public void parseParameters(Map<String, String> parameters) {
        Integer threshold =
                ParameterParseUtil.getInteger(parameters, TIME_SPAN_THRESHOLD);
        Boolean isGetPoolInfo =
                ParameterParseUtil.getBoolean(parameters, GET_POOL_INFO);
        // A null result keeps the current setting, so the defaults 1 and false stay until a value
        // is supplied.
        if (threshold != null) {
            this.timeSpanThreshold = threshold;
        }
        if (isGetPoolInfo != null) {
        	getPoolInfo = isGetPoolInfo;
        }
    }

    public Map<String, Object> onStart(String methodIdentify) {
        Map<String, Object> map = new HashMap<String, Object>();
        // When disabled the map is empty, so callers read null for "stats" and "startTime";
        // onError and onFinally ignore those nulls.
        if (!isEnable) {
            return map;
        }
        NioConnectionStats sectionStats = getValue(methodIdentify);
        // The stats object's start reading goes back to the caller under "startTime" and is later
        // handed to onFinally.
        long start = sectionStats.onStart();
        map.put("stats", sectionStats);
        map.put("startTime", start);
        return map;
    }

    public void onError(NioConnectionStats sectionStats) {
        if (!isEnable) {
            return;
        }
        if (sectionStats != null) {
            sectionStats.incrementErrorCount();
        }
    }

    public void onFinally(Long beginTime, NioConnectionStats sectionStats) {
        if (!isEnable) {
            return;
        }
        // Both values are needed to compute the elapsed time, so a missing one skips recording.
        if (sectionStats != null && beginTime != null) {
            sectionStats.onFinally(beginTime);
        }
    }

    public int getTimeSpanThreshold() {
        return timeSpanThreshold;
    }

    public boolean isGetPoolInfo() {
        return getPoolInfo;
    }

    @Override
    protected Class<NioConnectionStats> getValueType() {
        return NioConnectionStats.class;
    }

    @Override
    public String getName() {
        return NIO_CONNECTION;
    }

    @Override
    protected String primaryKey() {
        return ROUTE;
    }
}
