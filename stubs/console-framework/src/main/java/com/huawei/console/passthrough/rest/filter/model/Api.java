// Stand-in for the console framework's pass-through API model of the same name (not obtainable):
// one API of the router configuration.
package com.huawei.console.passthrough.rest.filter.model;

public class Api {

    private final String uri;

    public Api(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
