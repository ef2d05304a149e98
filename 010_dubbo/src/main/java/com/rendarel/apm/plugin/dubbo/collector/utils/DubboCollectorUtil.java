/*
 * Builds and splits Dubbo service keys and trace source keys. For example, interface "com.x.Api"
 * with group "g" and version "1.0" gives "g/com.x.Api:1.0", and with neither it gives "com.x.Api".
 * The parsers take the first '/' as the end of the group and the first ':' after it as the start
 * of the version.
 */
package com.rendarel.apm.plugin.dubbo.collector.utils;

import com.rendarel.apm.bootstrap.utils.StringUtils;

/**
 * The service key "group/interface:version" (group and version left out when blank, as Dubbo
 * writes its own service keys), its parts, and the trace source "serviceKey#method".
 */
public class DubboCollectorUtil {

    private static final char GROUP_SEPARATOR = '/';

    private static final char VERSION_SEPARATOR = ':';

    public static final char METHOD_SEPARATOR = '#';

    private DubboCollectorUtil() {
    }

    public static String buildServiceKey(String interfaceName, String group, String version) {
        StringBuilder key = new StringBuilder();
        if (!StringUtils.isBlank(group)) {
            key.append(group).append(GROUP_SEPARATOR);
        }
        key.append(interfaceName);
        if (!StringUtils.isBlank(version)) {
            key.append(VERSION_SEPARATOR).append(version);
        }
        return key.toString();
    }

    public static String buildSourceKey(String serviceUniqueName, String method) {
        // For example, "g/com.x.Api:1.0" and "sayHi" give "g/com.x.Api:1.0#sayHi".
        // DubboProviderSampleFilter splits this at the last '#'. A null part becomes the text
        // "null".
        return serviceUniqueName + METHOD_SEPARATOR + method;
    }

    public static String parseGroup(String serviceUniqueName) {
        if (serviceUniqueName == null) {
            return null;
        }
        // With no '/', the key has no group and the result is null.
        int index = serviceUniqueName.indexOf(GROUP_SEPARATOR);
        return index < 0 ? null : serviceUniqueName.substring(0, index);
    }

    public static String parseService(String serviceUniqueName) {
        if (serviceUniqueName == null) {
            return null;
        }
        // When there is no '/', indexOf returns -1, so start becomes 0. For "g/com.x.Api:1.0",
        // start is 2 and end is the ':', which gives "com.x.Api".
        int start = serviceUniqueName.indexOf(GROUP_SEPARATOR) + 1;
        int end = serviceUniqueName.indexOf(VERSION_SEPARATOR, start);
        return end < 0 ? serviceUniqueName.substring(start) : serviceUniqueName.substring(start, end);
    }

    public static String parserVersion(String serviceUniqueName) {
        if (serviceUniqueName == null) {
            return null;
        }
        int start = serviceUniqueName.indexOf(GROUP_SEPARATOR) + 1;
        int index = serviceUniqueName.indexOf(VERSION_SEPARATOR, start);
        // Everything after the first ':' past the group is the version, for example "1.0".
        return index < 0 ? null : serviceUniqueName.substring(index + 1);
    }
}
