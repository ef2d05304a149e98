// Stand-in for the console framework's pass-through API model of the same name (not obtainable):
// one group of APIs of the router configuration.
package com.huawei.console.passthrough.rest.filter.model;

import java.util.ArrayList;
import java.util.List;

public class ApiList {

    private final List<Api> apis = new ArrayList<Api>();

    public List<Api> getApis() {
        return apis;
    }
}
