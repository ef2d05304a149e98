package apmtest.httpasyncclient;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;

/**
 * Inside one traced request, calls a loopback server (twice, then on an excluded url), a
 * closed port and a silent one (cancelled) with HttpAsyncClient, then the closed port outside it;
 * the server prints the trace headers it received.
 */
public class HttpAsyncClientApp {

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("SERVER trace=" + exchange.getRequestHeaders().getFirst("x-apm-trace-id")
                    + " span=" + exchange.getRequestHeaders().getFirst("x-apm-span-id"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            closedPort = socket.getLocalPort();
        }
        // takes connections (backlog) and never answers
        ServerSocket silent = new ServerSocket(0, 1, loopback);

        StartTraceRequest request = new StartTraceRequest("apmtest/App", "main", null, null, null);
        request.setSampleFilter((source, method) -> true);
        SpanEvent entry = TraceCollector.onStart(request);
        System.out.println("ENTRY " + entry.getTraceId());

        // left open, so the pool and its route are still there when the agent harvests at exit
        CloseableHttpAsyncClient client = HttpAsyncClients.createDefault();
        client.start();
        // the second call leases the pooled connection the first one opened
        for (int i = 0; i < 2; i++) {
            System.out.println("STATUS " + client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort()
                    + "/async"), null).get().getStatusLine().getStatusCode());
        }
        // a url the test excludes from the stats
        client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/skip"), null).get();
        try {
            client.execute(new HttpGet("http://127.0.0.1:" + closedPort + "/down"), null).get();
        } catch (ExecutionException expected) {
            System.out.println("REFUSED " + expected.getCause().getClass().getSimpleName());
        }
        Future<?> cancelled = client.execute(new HttpGet("http://127.0.0.1:" + silent.getLocalPort() + "/silent"), null);
        Thread.sleep(300);
        cancelled.cancel(true);
        Thread.sleep(300);
        TraceCollector.onFinally(200, false);
        try {
            client.execute(new HttpGet("http://127.0.0.1:" + closedPort + "/untraced"), null).get();
        } catch (ExecutionException expected) {
            System.out.println("REFUSED untraced");
        }
        server.stop(0);
        System.exit(0);
    }
}
