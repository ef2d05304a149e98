/*
 * Exercises the HttpURLConnection hooks: a loopback JDK HttpServer replies ok and prints the trace
 * and span headers it got, and a port that was bound and released serves as a refused endpoint.
 * Within one sampled trace it reads /jdk through getInputStream, then connects to /down and prints
 * the exception's class name.
 */
package apmtest.jdkhttpclient;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Inside one traced request, calls a loopback server and then a closed port with
 * HttpURLConnection; the server prints the trace headers it received.
 */
public class JdkHttpClientApp {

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

        StartTraceRequest request = new StartTraceRequest("apmtest/App", "main", null, null, null);
        request.setSampleFilter((source, method) -> true);
        SpanEvent entry = TraceCollector.onStart(request);
        System.out.println("ENTRY " + entry.getTraceId());

        // No explicit connect: getInputStream opens the connection itself, and closing the stream
        // in the try block finishes this call's span, which the test reads as 1-1.
        HttpURLConnection ok = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/jdk").openConnection();
        try (InputStream in = ok.getInputStream()) {
            in.readAllBytes();
        }
        try {
            // Only connect is called, so the failure happens inside the connect hook and no stream
            // is opened; the test reads it as span 1-2 with one error.
            new URL("http://127.0.0.1:" + closedPort + "/down").openConnection().connect();
        } catch (java.io.IOException expected) {
            System.out.println("REFUSED " + expected.getClass().getSimpleName());
        }
        // Ends the traced request before the server stops.
        TraceCollector.onFinally(200, false);
        server.stop(0);
    }
}
