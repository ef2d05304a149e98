/*
 * Test application for the Jetty 12 client: a JDK HttpServer on a loopback port prints the trace
 * headers of each request and answers 200 "ok" with an x-apm-env-id header. Inside one sampled
 * trace it makes three Jetty client calls in order. The first is a good GET to /jetty12, the
 * second a POST whose body stream throws, and the third a GET to a port with no listener. Then it
 * stops the client, ends the trace and stops the server.
 */
package apmtest.jetty12;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;

import org.eclipse.jetty.client.HttpClient;

/**
 * Inside one traced request, calls a loopback server, sends it a request whose body fails, then
 * calls a closed port with Jetty's HttpClient; the server prints the trace headers it received and answers with its env id.
 */
public class JettyClientApp {

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("SERVER trace=" + exchange.getRequestHeaders().getFirst("x-apm-trace-id")
                    + " span=" + exchange.getRequestHeaders().getFirst("x-apm-span-id"));
            exchange.getResponseHeaders().add("x-apm-env-id", "77");
            // Content length 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // later /down call is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            closedPort = socket.getLocalPort();
        }

        StartTraceRequest request = new StartTraceRequest("apmtest/App", "main", null, null, null);
        // A filter returning true for every source and method makes this trace sampled, so its
        // client calls produce spans.
        request.setSampleFilter((source, method) -> true);
        SpanEvent entry = TraceCollector.onStart(request);
        System.out.println("ENTRY " + entry.getTraceId());

        HttpClient client = new HttpClient();
        client.start();
        System.out.println("STATUS " + client.GET("http://127.0.0.1:" + server.getAddress().getPort() + "/jetty12").getStatus());
        // a request whose body fails while it is sent
        java.io.InputStream broken = new java.io.InputStream() {
            public int read() throws java.io.IOException {
                throw new java.io.IOException("broken body");
            }
        };
        try {
            // Jetty 12 takes the body as InputStreamRequestContent; its read throws once Jetty
            // pulls the body, so send fails with an ExecutionException wrapping that IOException.
            client.POST("http://127.0.0.1:" + server.getAddress().getPort() + "/upload").body(new org.eclipse.jetty.client.InputStreamRequestContent(broken)).send();
        } catch (ExecutionException expected) {
            System.out.println("FAILED " + expected.getCause().getMessage());
        }
        try {
            client.GET("http://127.0.0.1:" + closedPort + "/down");
        } catch (ExecutionException expected) {
            System.out.println("REFUSED " + expected.getCause().getClass().getSimpleName());
        }
        client.stop();
        // Called after the three blocking calls have returned, so each exchange ends inside the
        // trace.
        TraceCollector.onFinally(200, false);
        server.stop(0);
    }
}
