// Stand-in for the console framework's HTTP client response of the same name (not obtainable): the
// status code of one call.
package com.huawei.console.common.http.client;

public class BaseResponse {

    private final int code;

    public BaseResponse(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
