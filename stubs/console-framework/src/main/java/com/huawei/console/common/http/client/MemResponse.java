// Stand-in for the console framework's HTTP client response of the same name (not obtainable): a
// response read into memory, with its headers in the field httpHeader.
package com.huawei.console.common.http.client;

import org.springframework.http.HttpHeaders;

public class MemResponse extends BaseResponse {

    private final HttpHeaders httpHeader;

    public MemResponse(int code, HttpHeaders httpHeader) {
        super(code);
        this.httpHeader = httpHeader;
    }
}
