/*
 * Test application that starts a loopback HTTP server on a free port, opens a sampled trace, and
 * makes three OkHttp calls: a synchronous one, an enqueued one it waits for, and one to a port
 * where nothing listens. The server prints the trace and span id headers it receives. The app
 * prints ENTRY, ASYNC and REFUSED markers that the test reads from its output.
 */
package apmtest.okhttp;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Inside one traced request, calls a loopback server synchronously and with enqueue, then a closed
 * port, with OkHttp; the server prints the trace headers it received.
 */
public class OkHttpApp {

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system choose a free port, and a backlog of 0 selects the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // Each request logs its path and the two trace headers, printing null when one is absent,
        // then answers 200 with the two-byte body ok.
        server.createContext("/", exchange -> {
            System.out.println("SERVER " + exchange.getRequestURI().getPath() + " trace="
                    + exchange.getRequestHeaders().getFirst("x-apm-trace-id") + " span="
                    + exchange.getRequestHeaders().getFirst("x-apm-span-id"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        int closedPort;
        // Binds a free port and closes the socket at the end of the block, so nothing listens on
        // closedPort afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            closedPort = socket.getLocalPort();
        }

        StartTraceRequest request = new StartTraceRequest("apmtest/App", "main", null, null, null);
        request.setSampleFilter((source, method) -> true);
        // The entry span's trace id is printed so that the test can compare it with the headers
        // the server saw.
        SpanEvent entry = TraceCollector.onStart(request);
        System.out.println("ENTRY " + entry.getTraceId());

        OkHttpClient client = new OkHttpClient();
        // try-with-resources closes the response after its body has been read in full.
        try (Response response = client.newCall(new Request.Builder().url(base + "/sync").build()).execute()) {
            response.body().string();
        }
        // The future makes main wait for the enqueued call, whose callback runs on OkHttp's
        // dispatcher thread.
        CompletableFuture<Integer> async = new CompletableFuture<>();
        client.newCall(new Request.Builder().url(base + "/async").build()).enqueue(new Callback() {
            public void onResponse(Call call, Response response) {
                response.close();
                async.complete(response.code());
            }

            public void onFailure(Call call, IOException e) {
                async.completeExceptionally(e);
            }
        });
        // get blocks until the callback completes the future and rethrows any failure wrapped in
        // an ExecutionException.
        System.out.println("ASYNC " + async.get());
        try {
            // No response comes back, because connecting fails with an IOException.
            client.newCall(new Request.Builder().url("http://127.0.0.1:" + closedPort + "/down").build()).execute();
        } catch (IOException expected) {
            System.out.println("REFUSED " + expected.getClass().getSimpleName());
        }
        // Closes the trace with status 200 before the server stops.
        TraceCollector.onFinally(200, false);
        server.stop(0);
        // System.exit ends the process even if non-daemon threads from the server or the client
        // are still running.
        System.exit(0);
    }
}
