package com.rendarel.apm.plugin.dubbo.collector.constant;

/**
 * Row columns and span tags of the Dubbo plugin, used by name().
 */
public enum DubboTags {
    serviceUniqueName,
    method,
    arguments,
    attachments
}
