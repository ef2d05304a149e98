/*
 * Test program run under the agent: one traced request makes a successful reactor-netty call and a
 * refused one, and prints lines that the plugin test matches. The loopback server prints the trace
 * and span id headers it received. The ENTRY, BODY and REFUSED lines report the entry trace id,
 * the response body and the simple name of the failure's exception class.
 */
package apmtest.reactornetty;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import reactor.netty.http.client.HttpClient;

/**
 * Inside one traced request, calls a loopback server and then a closed port with reactor-netty's
 * HttpClient; the server prints the trace headers it received.
 */
public class ReactorNettyClientApp {

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the OS choose a free port, read back through getAddress when the URI is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("SERVER trace=" + exchange.getRequestHeaders().getFirst("x-apm-trace-id")
                    + " span=" + exchange.getRequestHeaders().getFirst("x-apm-span-id"));
            // The length 2 is the byte count of "ok", so the body is sent with a fixed length.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        int closedPort;
        // Binding to an OS-picked port and closing the socket at once leaves a port that nothing
        // listens on, so the second call is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            closedPort = socket.getLocalPort();
        }

        StartTraceRequest request = new StartTraceRequest("apmtest/App", "main", null, null, null);
        // A filter that accepts every source and method lets this request be traced.
        request.setSampleFilter((source, method) -> true);
        SpanEvent entry = TraceCollector.onStart(request);
        System.out.println("ENTRY " + entry.getTraceId());

        HttpClient client = HttpClient.create();
        System.out.println("BODY " + client.get().uri("http://127.0.0.1:" + server.getAddress().getPort() + "/reactor")
                .responseContent().aggregate().asString().block());
        try {
            // block() throws the connection failure as an unchecked exception; it is caught below,
            // so the run can still exit with 0.
            client.get().uri("http://127.0.0.1:" + closedPort + "/down").response().block();
        } catch (RuntimeException expected) {
            System.out.println("REFUSED " + expected.getClass().getSimpleName());
        }
        // Ends the entry span with status 200 and no error, after both client calls have
        // completed.
        TraceCollector.onFinally(200, false);
        server.stop(0);
        // Exits with 0 explicitly rather than waiting on any threads the HTTP client left running.
        System.exit(0);
    }
}
