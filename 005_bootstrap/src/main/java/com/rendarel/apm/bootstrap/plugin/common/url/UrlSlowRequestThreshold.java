package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.sample.SampleConfig;

/**
 * Per-URL settings (JSON): the slow-request threshold in ms and the URL's own sampling.
 */
public class UrlSlowRequestThreshold extends SampleConfig {

    private String url;

    private int threshold;

    public String getUrl() {
        return url;
    }

    public int getThreshold() {
        return threshold;
    }
}
