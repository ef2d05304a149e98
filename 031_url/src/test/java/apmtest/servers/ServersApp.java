/*
 * Starts the same servlet object in embedded Tomcat, Undertow and Jetty in turn, each on a port
 * the OS picks on 127.0.0.1. Each server is driven through call and stopped before the next one
 * starts, so only one runs at a time. call sends a page request that carries trace headers, then
 * /boom and /health, and prints one line per response; the test reads these lines back from
 * standard output. The servlet writes a fixed JSON body, and it throws for any URI ending in
 * /boom, which leaves the error response to each container.
 */
package apmtest.servers;

import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.util.ImmediateInstanceFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * One servlet application served by embedded Tomcat 9 (/tc), Undertow 2.2 (/ut) and Jetty 9.4
 * (/j9) on loopback; the application calls each server: a page (as part of an incoming trace), a
 * servlet that throws, and an excluded health URL.
 */
public class ServersApp {

    static class AppServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (req.getRequestURI().endsWith("/boom")) {
                throw new IllegalStateException("boom");
            }
            resp.setContentType("application/json");
            // On Tomcat this text goes out through the response writer, and ServersUrlTest expects
            // exactly this string as the page span's responseBody.
            resp.getWriter().write("{\"code\":\"OK\"}");
        }
    }

    public static void main(String[] args) throws Exception {
        Servlet servlet = new AppServlet();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        Connector connector = new Connector();
        // Port 0 makes the OS pick a free port; getLocalPort below reads the port that was
        // actually bound once start has run.
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.getService().addConnector(connector);
        tomcat.setConnector(connector);
        Context context = tomcat.addContext("/tc", null);
        Tomcat.addServlet(context, "app", servlet);
        context.addServletMappingDecoded("/*", "app");
        tomcat.start();
        call("http://127.0.0.1:" + connector.getLocalPort() + "/tc");
        tomcat.stop();

        // ImmediateInstanceFactory gives Undertow the existing servlet object, so it does not
        // build a new one from AppServlet.class.
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
                .setClassLoader(ServersApp.class.getClassLoader()).setContextPath("/ut").setDeploymentName("ut")
                .addServlet(Servlets.servlet("app", AppServlet.class, new ImmediateInstanceFactory<Servlet>(servlet))
                        .addMapping("/*")));
        manager.deploy();
        Undertow undertow = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(manager.start()).build();
        undertow.start();
        // Listener 0 is the only one added above; its address is cast to read the bound port.
        call("http://127.0.0.1:" + ((InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort() + "/ut");
        undertow.stop();

        // Jetty binds to the address given to its Server, which also uses port 0.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/j9");
        handler.addServlet(new ServletHolder(servlet), "/*");
        jetty.setHandler(handler);
        jetty.start();
        // The first connector is the one Jetty made from that address.
        call("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/j9");
        jetty.stop();
    }

    private static void call(String base) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base + "/page?id=7"))
                .header("x-apm-trace-id", "0af7651916cd43dd8448eb211c80319c").header("x-apm-span-id", "1-2").build(),
                HttpResponse.BodyHandlers.ofString());
        System.out.println("PAGE " + base.substring(base.lastIndexOf('/')) + " " + page.statusCode() + " trace="
                + page.headers().firstValue("x-apm-trace-id").orElse(null));
        // These two requests carry no trace headers.
        for (String path : new String[]{"/boom", "/health"}) {
            HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println("GOT " + base.substring(base.lastIndexOf('/')) + path + " " + r.statusCode());
        }
    }
}
