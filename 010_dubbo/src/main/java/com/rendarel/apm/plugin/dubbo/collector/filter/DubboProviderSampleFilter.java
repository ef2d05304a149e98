package com.rendarel.apm.plugin.dubbo.collector.filter;

import com.rendarel.apm.bootstrap.trace.SampleFilter;
import com.rendarel.apm.plugin.dubbo.collector.DubboInvocationAggregator;
import com.rendarel.apm.plugin.dubbo.collector.provider.DubboProviderCollector;
import com.rendarel.apm.plugin.dubbo.collector.utils.DubboCollectorUtil;

/**
 * Whether a provider call that brings no trace starts one: the provider invocation model decides
 * from the method's sampling settings. source is DubboCollectorUtil.buildSourceKey(service, method).
 */
public class DubboProviderSampleFilter implements SampleFilter {

    public boolean sample(String source, String httpMethod) {
        DubboInvocationAggregator aggregator = (DubboInvocationAggregator) DubboProviderCollector.INSTANCE
                .getModelAggregatorMap().get("invocation");
        if (aggregator == null || source == null) {
            return false;
        }
        int index = source.lastIndexOf(DubboCollectorUtil.METHOD_SEPARATOR);
        if (index < 0) {
            return false;
        }
        return aggregator.sample(source.substring(0, index), source.substring(index + 1));
    }
}
