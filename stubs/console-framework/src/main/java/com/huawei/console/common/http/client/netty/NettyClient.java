// Stand-in for the console framework's HTTP client of the same name (not obtainable): handleSyn
// makes the call synchronously (here with the JDK's HTTP client) and reads the whole response.
package com.huawei.console.common.http.client.netty;

import com.huawei.console.common.http.client.BaseRequest;
import com.huawei.console.common.http.client.BaseResponse;
import com.huawei.console.common.http.client.MemResponse;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.springframework.http.HttpHeaders;

public class NettyClient {

    private final HttpClient client = HttpClient.newHttpClient();

    public BaseResponse handleSyn(BaseRequest request) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(request.getUri())
                .method(request.getMethod(), HttpRequest.BodyPublishers.noBody());
        if (request.getHttpHeader() != null) {
            for (Map.Entry<String, String> header : request.getHttpHeader().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        HttpHeaders headers = new HttpHeaders();
        response.headers().map().forEach(headers::addAll);
        return new MemResponse(response.statusCode(), headers);
    }
}
