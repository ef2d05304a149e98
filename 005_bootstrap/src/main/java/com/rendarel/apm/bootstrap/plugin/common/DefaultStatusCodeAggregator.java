/*
 * Counts responses under a two-part key, the url and the code as text, in the columns url and
 * code; onStatusCode only raises the count of the StatusCodeStats that getValue returns for that
 * pair.
 */
package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.StatusCodeStats;

import java.util.Arrays;
import java.util.List;

/**
 * Counts responses per url and status code.
 */
public class DefaultStatusCodeAggregator extends MultiPrimaryKeyAggregator<StatusCodeStats> {

    @Override
    public String getName() {
        return "statusCode";
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("url", "code");
    }

    @Override
    protected Class<StatusCodeStats> getValueType() {
        return StatusCodeStats.class;
    }

    public void onStatusCode(String url, int code) {
        if (!isEnable) {
            return;
        }
        // The int code becomes text, so 404 becomes the key part "404".
        getValue(url, String.valueOf(code)).getCount().incrementAndGet();
    }
}
