package apmtest.jetty12;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * A Jetty 12 (ee10) application on loopback: a plain servlet, an async one completed from another
 * thread, one answering 500 and an excluded health URL; it calls itself, the first call as part of
 * an incoming trace, and prints what came back.
 */
public class Jetty12App {

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which getLocalPort reads once the server has
        // started.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler("/app");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                switch (req.getPathInfo()) {
                    case "/async":
                        // The response is not finished when doGet returns; it completes only when
                        // the worker thread calls complete, so the request's time includes the 50
                        // ms sleep.
                        AsyncContext async = req.startAsync();
                        new Thread(() -> {
                            try {
                                Thread.sleep(50);
                                async.getResponse().getWriter().write("later");
                            } catch (Exception e) {
                                // Runnable cannot throw a checked exception, so a failure is
                                // rethrown unchecked on the worker thread.
                                throw new IllegalStateException(e);
                            }
                            async.complete();
                        }).start();
                        return;
                    case "/fail":
                        resp.setStatus(500);
                        return;
                    // "/hello" and "/health" both land here and answer "ok" with the default
                    // status 200.
                    default:
                        resp.getWriter().write("ok");
                }
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        String base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> hello = client.send(HttpRequest.newBuilder(URI.create(base + "/hello?x=1"))
                .header("x-apm-trace-id", "0af7651916cd43dd8448eb211c80319c").header("x-apm-span-id", "1-1").build(),
                HttpResponse.BodyHandlers.ofString());
        // orElse(null) prints "null" when the response carries no trace id header.
        System.out.println("HELLO " + hello.statusCode() + " trace=" + hello.headers().firstValue("x-apm-trace-id").orElse(null));
        for (String path : new String[]{"/async", "/fail", "/health"}) {
            HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println("GOT " + path + " " + r.statusCode() + " " + r.body());
        }
        server.stop();
    }
}
