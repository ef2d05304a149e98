/*
 * Static check that picks a collector by the invoker's URL side parameter; the private constructor
 * keeps the class from being instantiated.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.utils;

import com.alibaba.dubbo.rpc.Invoker;
import com.rendarel.apm.plugin.dubbo.collector.consumer.DubboConsumerCollector;
import com.rendarel.apm.plugin.dubbo.collector.provider.DubboProviderCollector;

/**
 * Whether the collector of the invoker's side (URL parameter side=consumer, else provider) is on.
 */
public class InterceptorAssist {

    private InterceptorAssist() {
    }

    public static boolean isEnable(Invoker invoker) {
        // Without an invoker or URL the side can't be read, so collection is reported off.
        if (invoker == null || invoker.getUrl() == null) {
            return false;
        }
        // Any side other than exactly "consumer", including a missing parameter, falls through to
        // the provider collector.
        if ("consumer".equals(invoker.getUrl().getParameter("side"))) {
            return DubboConsumerCollector.INSTANCE.isEnable();
        }
        return DubboProviderCollector.INSTANCE.isEnable();
    }
}
