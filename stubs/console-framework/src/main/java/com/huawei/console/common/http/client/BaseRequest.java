// Stand-in for the console framework's HTTP client request of the same name (not obtainable): the
// address, method and headers of one outgoing call.
package com.huawei.console.common.http.client;

import java.net.URI;
import java.util.Map;

public class BaseRequest {

    private final URI uri;

    private final String method;

    private Map<String, String> httpHeader;

    public BaseRequest(URI uri, String method) {
        this.uri = uri;
        this.method = method;
    }

    public URI getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHttpHeader() {
        return httpHeader;
    }

    public void setHttpHeader(Map<String, String> httpHeader) {
        this.httpHeader = httpHeader;
    }
}
