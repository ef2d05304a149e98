// Stand-in for the console framework's HTTP client response of the same name (not obtainable): a
// response whose body is read as a stream; its headers are in the field httpHeader.
package com.huawei.console.common.http.client;

import java.util.Map;

public class StreamResponse extends BaseResponse {

    private final Map<String, String> httpHeader;

    public StreamResponse(int code, Map<String, String> httpHeader) {
        super(code);
        this.httpHeader = httpHeader;
    }
}
