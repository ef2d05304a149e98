/*
 * Starts a JDK HttpServer backend and a Jetty gateway, both on loopback ports chosen by the
 * system. It loads routers and API URIs, forwards each gateway GET to the backend under a
 * "/backend" prefix through the console Netty client, then sends two requests carrying trace
 * headers. The "BACKEND" and "GOT" lines it prints, and the rows the agent records, are what the
 * plugin test checks. Routers and API URIs are loaded before the gateway starts, so the patterns
 * are in place before any request arrives.
 */
package apmtest.console;

import com.huawei.console.common.http.client.BaseRequest;
import com.huawei.console.common.http.client.BaseResponse;
import com.huawei.console.common.http.client.netty.NettyClient;
import com.huawei.console.passthrough.rest.service.impl.CRestDirectRouterConfigImpl;
import com.huawei.console.service.context.cache.RouterCacheService;
import com.huawei.console.service.context.entity.Router;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * A console gateway on loopback (Jetty 12): it loads its routers and API configuration, then
 * passes each request on to a backend through the console HTTP client. The backend prints the
 * trace headers it received and answers with its environment id.
 */
public class ConsoleApp {

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build backendBase.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            // The test matches this exact line format to see which trace and span ids reached the
            // backend.
            System.out.println("BACKEND " + exchange.getRequestURI().getPath()
                    + " trace=" + exchange.getRequestHeaders().getFirst("x-apm-trace-id")
                    + " span=" + exchange.getRequestHeaders().getFirst("x-apm-span-id"));
            // The test expects the client metrics to be keyed by this value ("77"). Length -1
            // sends a response with no body.
            exchange.getResponseHeaders().add("x-apm-env-id", "77");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
        String backendBase = "http://127.0.0.1:" + backend.getAddress().getPort();

        RouterCacheService routers = new RouterCacheService();
        routers.put(new Router("/svc", null, "svc-id", null));
        routers.queryBySilvan();
        // The two API URIs are separated by a comma. "/v1/users/42" is expected to be reported as
        // "/v1/users/{id}".
        new CRestDirectRouterConfigImpl("/v1/users/{id},/v1/orders\n").loadConfiguration();
        // the router cache read again after the API configuration keeps the API URIs
        routers.queryBySilvan();

        NettyClient nettyClient = new NettyClient();
        Server gateway = new Server();
        ServerConnector connector = new ServerConnector(gateway);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        gateway.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler("/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    BaseResponse response = nettyClient.handleSyn(
                            new BaseRequest(URI.create(backendBase + "/backend" + req.getRequestURI()), "GET"));
                    // Only the status is passed back to the caller; the backend sends no body.
                    resp.setStatus(response.getCode());
                } catch (InterruptedException e) {
                    // doGet may throw only IOException, so the interrupt is wrapped in one.
                    throw new IOException(e);
                }
            }
        }), "/*");
        gateway.setHandler(context);
        gateway.start();

        HttpClient client = HttpClient.newHttpClient();
        String base = "http://127.0.0.1:" + connector.getLocalPort();
        // One path per kind of pattern: an API URI and a router prefix.
        for (String path : new String[]{"/v1/users/42", "/svc/a/b"}) {
            // Both requests carry the same trace id and parent span "1-4", which the test uses to
            // check how child span ids are built.
            HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + path))
                    .header("x-apm-trace-id", "0af7651916cd43dd8448eb211c80319c").header("x-apm-span-id", "1-4").build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println("GOT " + path + " " + r.statusCode());
        }
        // Both servers are stopped so that main returns and the run can exit with status 0.
        gateway.stop();
        backend.stop(0);
    }
}
