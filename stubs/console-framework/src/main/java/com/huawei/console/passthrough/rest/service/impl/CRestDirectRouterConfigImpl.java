// Stand-in for the console framework's pass-through router configuration of the same name (not
// obtainable): loadConfiguration reads the API groups from the configuration text, one group a
// line, its API URIs separated by commas.
package com.huawei.console.passthrough.rest.service.impl;

import com.huawei.console.passthrough.rest.filter.model.Api;
import com.huawei.console.passthrough.rest.filter.model.ApiList;

import java.util.ArrayList;
import java.util.List;

public class CRestDirectRouterConfigImpl {

    private final String configuration;

    public CRestDirectRouterConfigImpl(String configuration) {
        this.configuration = configuration;
    }

    public List<ApiList> loadConfiguration() {
        List<ApiList> result = new ArrayList<ApiList>();
        for (String line : configuration.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            ApiList apiList = new ApiList();
            for (String uri : line.split(",")) {
                if (!uri.trim().isEmpty()) {
                    apiList.getApis().add(new Api(uri.trim()));
                }
            }
            result.add(apiList);
        }
        return result;
    }
}
