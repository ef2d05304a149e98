package com.rendarel.apm.plugin.rocketmq.consumer;

import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.trace.SampleFilter;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Whether a consumed batch starts a trace: at the agent's global sampling rate (percent).
 */
public class RocketMqSampleFilter implements SampleFilter {

    public boolean sample(String source, String httpMethod) {
        return ThreadLocalRandom.current().nextInt(100) < ConfigManager.getGlobalSamplingRate();
    }
}
