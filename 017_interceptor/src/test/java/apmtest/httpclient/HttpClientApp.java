/*
 * Drives the HttpClient 4 and 5 hooks end to end: a JDK HttpServer on a loopback ephemeral port
 * answers every path with ok and logs the trace, span, environment and traceparent headers it
 * received. Inside one trace started by TraceCollector.onStart, a version 4 client sends /v4 then
 * /missing and a version 5 client sends /v5 then a refused /down, each client reusing one request
 * object. The REUSED lines let the test count headers left on a resent request, and onFinally ends
 * the trace before the server stops.
 */
package apmtest.httpclient;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * An application that serves HTTP on loopback and, inside one traced request, calls itself with
 * HttpClient 4 and HttpClient 5, each sending one request object twice; the server prints the
 * headers it received.
 */
public class HttpClientApp {

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            Headers h = exchange.getRequestHeaders();
            System.out.println("SERVER " + exchange.getRequestURI().getPath() + " trace=" + h.getFirst("x-apm-trace-id")
                    + " span=" + h.getFirst("x-apm-span-id") + " env=" + h.getFirst("x-apm-env-id")
                    + " traceparent=" + h.getFirst("traceparent"));
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            // The status depends only on the path: /missing gets the 404 the test expects on span
            // 1-2, every other path 200.
            exchange.sendResponseHeaders("/missing".equals(exchange.getRequestURI().getPath()) ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        int closedPort;
        // Binding port 0 and closing the socket at once yields a free port number with no
        // listener, so the /down call is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            closedPort = socket.getLocalPort();
        }

        StartTraceRequest request = new StartTraceRequest("apmtest/httpclient/HttpClientApp", "main", null, null, null);
        // The filter accepts every source and method, so this trace is sampled and its client
        // spans are recorded.
        request.setSampleFilter((source, method) -> true);
        SpanEvent entry = TraceCollector.onStart(request);
        System.out.println("ENTRY " + entry.getTraceId());

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(base + "/v4?q=1");
            try (CloseableHttpResponse response = client.execute(get)) {
                EntityUtils.consume(response.getEntity());
            }
            // The same HttpGet is sent again under a new URI, so headers added on the first send
            // are still on it when it goes out a second time.
            get.setURI(URI.create(base + "/missing"));
            try (CloseableHttpResponse response = client.execute(get)) {
                EntityUtils.consume(response.getEntity());
            }
            // The two counts print without a separator, so one traceparent and one x-apm-gtrace-id
            // give REUSED4 11.
            System.out.println("REUSED4 " + get.getHeaders("traceparent").length + get.getHeaders("x-apm-gtrace-id").length);
        }
        try (org.apache.hc.client5.http.impl.classic.CloseableHttpClient client =
                     org.apache.hc.client5.http.impl.classic.HttpClients.createDefault()) {
            org.apache.hc.client5.http.classic.methods.HttpGet get =
                    new org.apache.hc.client5.http.classic.methods.HttpGet(base + "/v5");
            client.execute(get, response -> {
                org.apache.hc.core5.http.io.entity.EntityUtils.consume(response.getEntity());
                return null;
            });
            // The reused request now targets the closed port; the test sees this as span 1-4 with
            // spanError set.
            get.setUri(URI.create("http://127.0.0.1:" + closedPort + "/down"));
            try {
                client.execute(get, response -> null);
            } catch (java.io.IOException expected) {
                System.out.println("REFUSED " + expected.getClass().getSimpleName());
            }
            System.out.println("REUSED5 " + get.getHeaders("traceparent").length + get.getHeaders("x-apm-gtrace-id").length);
        }
        // Ends the traced request; every span the test reads must carry the trace id printed on
        // the ENTRY line.
        TraceCollector.onFinally(200, false);
        server.stop(0);
    }
}
